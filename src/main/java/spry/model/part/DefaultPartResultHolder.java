/*
 * Collects the part results of one lot insertion along with per-test summary statistics, and marks
 * earlier parts as superseded when a retest arrives. Parts come in through addPartInsertion, which
 * indexes them by wafer and X/Y coordinates, or by id, and supersedes whatever part previously
 * held the same key. Test results come in through addResult, which either feeds basicSummaries
 * directly or, when only the last result counts, buffers them per head site until that site's next
 * part arrives. currentPartTestsSeen records which test indexes each head site reported since its
 * last part, so a site's results must be added before its part.
 */
package spry.model.part;

import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;
import spry.util.ApplicationSettings;
import spry.util.NewOptionsManager;

/**
 * Holds the part results and stats for a lot insertion.
 *
 */
public class DefaultPartResultHolder implements PartResultHolder {

	private static final long serialVersionUID = 1L;
	/**
	 * Keys are part indexes: the constructor's TreeMap iterates in index order, while setParts and
	 * the null fallback use insertion order.
	 */
	private Map<Integer, PartInsertion> partResults; // ALL the part results for this insert, so in CP, all the wafers together
	private BasicSummaryList basicSummaries;
        /**
         * Read once per holder when the field initializer runs, so later option changes do not
         * affect an existing holder.
         */
        transient boolean forceSupersedeDuplicateId = 
                NewOptionsManager.getInstance().optionIsTrue("Force Superseding of Duplicate Partids");
	private transient Table<Short,Short,PartInsertion> noWaferPartsByCoordinates = null;
	private transient Map<Wafer, Table<Short,Short,PartInsertion>> partsPerWafer = new HashMap<>();
	private transient Map<String,PartInsertion> partsById = null;
	private transient LotInsertion li;
	/**
	 * When true, addResult keeps only the latest result per head site and test in currentResults
	 * instead of summarizing each one.
	 */
	private transient boolean includeOnlyLast = false;
	/**
	 * Set once a second part at (-1,-1) is seen; from then on every (-1,-1) part is treated as
	 * having no coordinates.
	 */
	private transient boolean ignoreXYMinusOne = false;
	private transient Table<TesterHeadSite,Test,TestResult> currentResults;
	/**
	 * Guards against applying superseded counts to the same part twice.
	 */
	private Set<PartInsertion> supersededParts = Sets.newHashSet();
        boolean excludeSuperseded = !NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts");
	private transient SummaryStatistics testTimes = new SummaryStatistics();

	public DefaultPartResultHolder(LotInsertion li) {
		this.li = li;
		partResults = new TreeMap<Integer, PartInsertion>();	
		basicSummaries = new BasicSummaryList();
		includeOnlyLast = NewOptionsManager.getInstance().optionIsTrue("Include Only Last Result for Each Test for Each Part");
	}

	public DefaultPartResultHolder() {
		this(null);
	}

        /**
         * Returns true for any non-null part, even one already superseded, so callers flag the new
         * part as a retest whenever a map put displaced an old one; it returns false only when
         * there was no previous part. Lot counts are decremented only when the part first flips to
         * superseded.
         */
        public boolean supersedeOldPart(PartInsertion oldPart) {
		if(oldPart != null) {
			if(!supersededParts.contains(oldPart)) {
				if(!oldPart.isSuperseded()) {
					oldPart.setSuperseded(true);
					if(li != null) li.decrementCountsForRemovedPartResult(oldPart);
				}
				supersededParts.add(oldPart);

				BitSet bs = null;
				if(oldPart.getHeadSite() != null) {
					// These bits were set by addResult since the last part on the old part's head
					// site was added; they are not cleared here.
					bs = currentPartTestsSeen.computeIfAbsent(oldPart.getHeadSite(), ths -> new BitSet());
					Set<Test> failedTests = (oldPart.getFailedTests() == null) ? new TreeSet() : new TreeSet(oldPart.getFailedTests());
					// With no test list the part is still recorded as superseded, but summaries
					// are left unchanged.
					if(li == null || li.getTestList() == null || li.getTestList().getTests() == null) return true;
					for(Test test : li.getTestList().getTests()) {
						// Example: if test index 5 is set and the old part failed test 5, the
						// complete and site summaries each gain one superseded execution and one
						// superseded failure.
						if(bs.get(test.getIndex())) {
							boolean failed = failedTests.contains(test);
							BasicSummary<?> complete = basicSummaries.getCompleteSummary(test);
							if(complete != null) {
								complete.setSupersededExecutions(complete.getSupersededExecutions()+1);
								if(failed) {
									complete.setSupersededFailures(complete.getSupersededFailures()+1);
								}
							}
							BasicSummary<?> site = (BasicSummary<?>)basicSummaries.get(test, oldPart.getHeadSite());
							if(site != null) {
								site.setSupersededExecutions(site.getSupersededExecutions()+1);
								if(failed) {
									site.setSupersededFailures(site.getSupersededFailures()+1);
								}
							}
						}
					}
						
				}
			}
                        return true;
                }
                return false;
        }

        @Override
	public void addPartInsertion(PartInsertion part) {
		if(part == null) return;
		if(partResults == null) {
			partResults = Maps.newLinkedHashMap();
		}
		partResults.put(part.getIndex(), part);
		if(ignoreXYMinusOne && part.getXLocation() == (short) -1 & part.getYLocation() == (short) -1) {
			part.setValidXY(false);
		}
		// A part that arrives already superseded adjusts the summaries but is never indexed by
		// coordinates or id.
		if(part.isSuperseded()) {
			supersedeOldPart(part);
		} else if(part.hasValidXY()) {
			Table<Short,Short,PartInsertion> partsByCoordinates = null;
			if(part.getWafer() == null) {
				partsByCoordinates = noWaferPartsByCoordinates;
			} else {
				partsByCoordinates = partsPerWafer.get(part.getWafer());
			}
			if(partsByCoordinates == null) {
				partsByCoordinates = TreeBasedTable.create();
				if(part.getWafer() == null) {
					noWaferPartsByCoordinates = partsByCoordinates;
				} else {
					if(partsPerWafer == null) {
						partsPerWafer = new HashMap<Wafer, Table<Short,Short,PartInsertion>>();
					}
					partsPerWafer.put(part.getWafer(), partsByCoordinates);
				}
			}
			// Fires only when the table holds exactly one part: a first part at (-1,-1) is stored,
			// and a second one there invalidates the stored part and the new one, which is not
			// stored.
			if(partsByCoordinates.size() == 1 && part.getXLocation() == (short)-1 && part.getYLocation() == (short)-1) {
				// a second part at -1,-1 means the coordinates are not real; stop using them
				part.setValidXY(false);
				ignoreXYMinusOne = true;
				partsByCoordinates.values().forEach(p -> p.setValidXY(false));
			} else if(supersedeOldPart(partsByCoordinates.put(part.getXLocation(), part.getYLocation(), part))) {
				part.setRetestedPart(true);
			}
		} else if(forceSupersedeDuplicateId && part.getId() != null){
                        if(partsById == null) {
                                partsById = Maps.newTreeMap();
                        }
                        if(supersedeOldPart(partsById.put(part.getId(), part))) {
				part.setRetestedPart(true);
			}
                }
		// Flushes this site's buffered results into the summaries; clearing the row view also
		// removes them from currentResults.
		if(includeOnlyLast) {
			if(currentResults != null && part.getHeadSite() != null) {
				Map<Test,TestResult> results = currentResults.row(part.getHeadSite());
				for(Map.Entry<Test,TestResult> entry : results.entrySet()) {
					basicSummaries.addResult(entry.getValue(), part.getHeadSite());
				}
				results.clear();
			}
		}
		if(part.getFailedTests() != null && !part.getFailedTests().isEmpty()) {
			// The first element in the failed-test collection's iteration order is counted as the
			// first failure.
			Test firstFailed = part.getFailedTests().iterator().next();
			basicSummaries.addFirstFailed(firstFailed, part.getHeadSite());
		}
		if(part.getHeadSite() != null) {
			// Resets the site's seen tests so the next part starts empty, after supersedeOldPart
			// has already used them.
			BitSet bs = currentPartTestsSeen.computeIfAbsent(part.getHeadSite(), ths -> new BitSet());
			bs.clear();
		}
		testTimes.addValue(part.getTestTime());	
	}

	Map<TesterHeadSite,BitSet> currentPartTestsSeen = Maps.newTreeMap();

        @Override
	public void addResult(TestResult result, TesterHeadSite hs) {
		if(result == null) return;
		if(includeOnlyLast && hs != null) {
			if(currentResults == null) {
				// Rows are ordered naturally by head site; columns use the program's test
				// ordering, or the application setting when there is no lot insertion.
				currentResults = (Table)TreeBasedTable.create(Ordering.natural(), li == null ? ApplicationSettings.getInstance().getCurrentTestSort() : li.getProgram().getTestCompare());
			}
			// A later result for the same site and test replaces the earlier one.
			currentResults.put(hs, result.getTest(), result.getLightweightCopy());
		} else {
			basicSummaries.addResult(result, hs);
		}
		if(hs != null) {
			BitSet bs = currentPartTestsSeen.computeIfAbsent(hs, ths -> new BitSet());
			bs.set(result.getTest().getIndex());
		}
	}
	
	/**
	 * Replaces only the map; coordinate and id indexes, summaries and test times are not rebuilt.
	 */
	public void setParts(List<PartInsertion> value) {
		partResults = Maps.newLinkedHashMap();
		for(PartInsertion pi : value) {
			partResults.put(pi.getIndex(), pi);

		}
	}

	@Override
	public Stream<PartInsertion> getPartsForWafer(Wafer sl) {
		// Parts with no wafer never match.
		return partResults.values().stream().filter(p -> p.getWafer() != null && p.getWafer().equals(sl));
	}

	@Override
	public Collection<PartInsertion> getParts() {
		// Returns the map's live values view rather than a copy.
		Collection<PartInsertion> allParts = partResults.values();
		return allParts;
	}

	@Override
	public int getPartResultCount() {
		return partResults.size();
	}
	
	@Override
	public PartInsertion getResult(int index) {
		PartInsertion insertion = partResults.get(index);
		return insertion;
	}

	@Override
	public BasicSummaryList getBasicSummaryList() {
		return basicSummaries;
	}

	public void setBasicSummaryList(BasicSummaryList value) {
		basicSummaries = value;
	}

	@Override
	public void clear() {
		if(basicSummaries != null) {
			basicSummaries.clear();
		}
		if(partResults != null) {
			for(PartInsertion pi : partResults.values()) {
				Collection<Test>  failedTests = pi.getFailedTests();
				if(failedTests != null && !failedTests.isEmpty()) {
					failedTests.clear();
				}
				pi.setInsertion(null);
				pi.setWafer(null);
				pi.setPartResultList(null);
			}
			partResults.clear();
		}
		if(noWaferPartsByCoordinates != null) {
			noWaferPartsByCoordinates.clear();
		}
		if(partsPerWafer != null) {
			partsPerWafer.values().forEach(t -> t.clear());
			partsPerWafer.clear();
		}
		if(partsById != null) {
			partsById.clear();
		}
	}

	/**
	 * Accumulates test times only from parts passed to addPartInsertion, not from setParts.
	 */
	public SummaryStatistics getTestTimeStats() {
		return testTimes;
	}

}
