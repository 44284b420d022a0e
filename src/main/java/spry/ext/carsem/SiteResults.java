/*
 * Collects one site's back-to-back results and works out the reject level for each test. Each test
 * gets a dense index in the order it is added, and that index selects a slot in a growable array
 * of per-part result maps. The reject level comes from a rule in the rule table when that rule
 * sets one; otherwise the site default applies.
 */
package spry.ext.carsem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import spry.model.Test;
import spry.model.test.TestResult;

public class SiteResults {	
	Short site;
	/**
	 * The constructor overwrites this default; it is used only when no rule sets a level for a
	 * test.
	 */
	private double rejectLevel = 0.05; //Default reject level
	Map<Test, TestResult> prevResult = Maps.newTreeMap();
	Map<String, PartResult> partResults = new TreeMap<String, PartResult>();
	private List<String> siteParts = Lists.newArrayList();
	Map<Test,float[]> testRanges = Maps.newHashMap();	
	/**
	 * Linked so that getTests returns tests in the order they were added; values run from 0 to n-1
	 * and are positions in b2bs.
	 */
	Map<Test,Integer> testIndices = Maps.newLinkedHashMap();
	Map<String,B2bResult>[] b2bs;
	private Set<Test> testsWithDoubleUnit = new TreeSet<Test>();
	Table<Long, String, BtbTestFilterRule> currentB2bRules;
	
	public SiteResults(Short siteNumber, double b2bRejectLevel, Table<Long, String, BtbTestFilterRule> currentB2bRules2) {
		this.site = siteNumber;
		this.rejectLevel = b2bRejectLevel;
		this.currentB2bRules = currentB2bRules2;
	}
	
	public double getRejectLevel(Test test) {
		// The rule table is keyed by test number (row) and test name (column).
		TestFilterRule testRule = currentB2bRules.get(test.getNumber(), test.getName());
		if ((testRule != null) && (testRule instanceof BtbTestFilterRule)) {
			BtbTestFilterRule tr = (BtbTestFilterRule)testRule;
			if (tr.actualBtbRejectLevel != null) 
				return tr.actualBtbRejectLevel;
		} 
		return rejectLevel;
	}
	
	public void setRejectLevel(double value) {
		rejectLevel = value;
	}

	private void resizeB2bs() {
		@SuppressWarnings("unchecked")
		Map<String, B2bResult>[] newB2bs = new Map[testIndices.size() + 10];
		if (this.b2bs != null) {
			for (int i=0; i < b2bs.length; i++) 
				newB2bs[i] = b2bs[i];
		}
		this.b2bs = newB2bs;
	}
	
	public void addB2bValue(Test test, String part, B2bResult result) {		
		Integer index = this.testIndices.get(test);
		// Indices never reach the test count, so one resize always makes room; the test must
		// already be registered through addTestIfNew.
		if (this.b2bs == null || index >= b2bs.length) 
			resizeB2bs();
		Map<String, B2bResult> results = b2bs[index];
		if (results == null) {
			results = new HashMap<String, B2bResult>();
			b2bs[index] = results;
		}
		results.put(part, result);
	}

	public B2bResult getResult(Test test, String part) {
		if (test == null) return null;
		Integer index = this.testIndices.get(test);
		if (b2bs == null || index >= b2bs.length || b2bs[index] == null) return null;
		Map<String, B2bResult> results = b2bs[index];
		
		B2bResult b = results.get(part);
		return b;
	}
	
	public Map<String, B2bResult> getTestResults(Test test) {
		Integer index = testIndices.get(test);
		if (index == null || b2bs == null || index >= b2bs.length) 
			return null;
		return b2bs[index];
	}

	public Collection<Test> getTests() {
		return testIndices.keySet();
	}
	
	public void addTestIfNew(Test test) {
		Integer index = testIndices.get(test);
		if (index == null) {
			// The next index equals the current count, so indices stay dense and start at 0.
			testIndices.put(test, testIndices.size());
		}
	}

	public void addSitePart(String part) {
		siteParts.add(part);		
	}

	public List<String> getSiteParts() {
		return siteParts;
	}

	public Set<Test> getTestsWithDoubleUnit() {
		return testsWithDoubleUnit;
	}
	
	public void setTestHasDoubleUnit(Test test) {
		testsWithDoubleUnit.add(test);
	}
}
