/*
 * Collects the numeric results gathered for one named group of a Test, together with a separate
 * count of results that were filtered out. Results are appended one at a time with addResult, and
 * the counter only moves through incrementFilteredCount.
 */
package spry.model.util;

import com.google.common.collect.Lists;

import java.util.List;

import spry.model.Test;
import spry.model.test.NumericResult;

public class GroupResults {
	private String group;
	private List<NumericResult> results = Lists.newArrayList();
	private Test test = null;
	/**
	 * Kept apart from results, so the filtered count never shows up in the size of the results
	 * list.
	 */
	int filteredCount = 0;

	public GroupResults() {

	}

	public GroupResults(String group, Test test) {
		this.group = group;
		this.test = test;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void addResult(NumericResult tr) {
		results.add(tr);
	}

	/**
	 * Returns the internal list itself, so additions made later through addResult are visible to
	 * callers already holding it.
	 */
	public List<? extends NumericResult> getResults() {
		return results;
	}

	public void setResults(List<NumericResult> results) {
		this.results = results;
	}

	public Integer getFilteredCount() {
		return filteredCount;
	}

	public void incrementFilteredCount() {
		filteredCount++;
	}

	public Test getTest() {
		return test;
	}
}
