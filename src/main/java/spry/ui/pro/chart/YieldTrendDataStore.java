/*
 * Adapts a list of lot insertions to the DataStore interface so chart code can reach them through
 * getLotInsertions, and offers two static helpers that turn insertions into yield rows. Apart from
 * getLotInsertions, the interface methods return null, zero or false, or do nothing. getLotYields
 * merges insertions per lot, while getFileYields keeps one row per insertion id. Both build rows
 * as maps with "tested" and "failed" Counters, a "finished" Date and the source "lotInsertion".
 */
package spry.ui.pro.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.DataHolder;
import spry.model.DataStore;
import spry.model.DataStoreListener;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.WaferMapConfiguration;
import spry.model.bin.BinSummaryHolder;
import spry.model.part.PartResultHolder;
import spry.model.test.TestBinMapping;
import spry.model.test.TestHolder;
import spry.model.test.TestResultHolder;
import spry.util.Counter;
import spry.util.ErrorStore;

public class YieldTrendDataStore implements DataStore  {
	private static final Logger logger = Logger.getLogger("spry.ui.pro.chart");
	/**
	 * Holds the insertions kept by the constructor, in the caller's order; getLotInsertions hands
	 * out this same list, so changes made through it show up here.
	 */
	List<LotInsertion> insertions = null;
	
	/**
	 * Copies the given insertions into a new list, dropping null elements so later readers need
	 * not check for them.
	 */
	public YieldTrendDataStore(List<LotInsertion> insertions) {
		this.insertions = Lists.newArrayList();
		for ( LotInsertion li : insertions ) {
			if (li == null)
				continue;
			this.insertions.add(li);
		}
	}
	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public Object getKey(String keyName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setKey(String keyName, String newName)
			throws UnsupportedOperationException {

	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setValue(String oldName, String newName)
			throws UnsupportedOperationException {

	}

	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public DataHolder getParent(String holderName)
			throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setParent(String holderName, DataHolder value)
			throws UnsupportedOperationException {

	}

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public Iterable<? extends DataHolder> getSubList(String listName)
			throws UnsupportedOperationException {
		return null;
	}

	@Override
	public int compareTo(DataStore o) {
		return 0;
	}

	@Override
	public TestHolder getTestHolder() {
		return null;
	}

	@Override
	public PartResultHolder getPartResultHolder() {
		return null;
	}

	@Override
	public TestResultHolder getTestResultHolder() {
		return null;
	}

	@Override
	public BinSummaryHolder getBinSummaryHolder() {
		return null;
	}
	/**
	 * Returns the stored list itself rather than a copy.
	 */
	@Override
	public List<LotInsertion> getLotInsertions() {
		return insertions;
	}

	@Override
	public int getDataFileCount() {
		return 0;
	}

	@Override
	public DataFile getDataFile(int index) {
		return null;
	}

	@Override
	public boolean isSaveAllowed(StringBuffer errorString) {
		return false;
	}

	@Override
	public void save(OutputStream saveToStream, DataFile df) {

	}

	@Override
	public DataStore mergeDataStore(DataStore newDs, boolean deleteSuperseded) {
		return null;
	}

	@Override
	public Set<String> getAllConditionNames() {
		return null;
	}

	@Override
	public void clear() {
		
	}

	@Override
	public TestBinMapping getTestBinMapping() {
		return null;
	}

	@Override
	public void addListener(DataStoreListener listener) {

	}
	@Override
	public WaferMapConfiguration getWaferMapConfiguration() {
		return null;
	}



	@Override
	public ErrorStore getErrors() {
		return null;
	}
	
	/**
	 * Builds one row per Lot in first-seen order (linked map), summing tested and failed part
	 * counts across that lot's insertions and keeping the latest finish time. Returns null when
	 * given null.
	 */
	public static Map<Lot, Map<String, Object>> getLotYields ( Collection<LotInsertion> insertions ) {
		if (insertions == null)
			return null;
		Map<Lot, Map<String, Object>> lotYields = Maps.newLinkedHashMap();
		boolean includeOnlyProdRetest = false;
		for ( LotInsertion li : insertions ) {
			if (includeOnlyProdRetest && li.getTestStep()!=null && !li.getTestStep().isOriginalProd() && !li.getTestStep().isRetest()) {
				logger.info("Skip " + li.toString());
				continue;
			}
			if (li != null) {
				// The first insertion of a lot creates the row; later insertions of the same lot
				// add to its Counters.
				Map<String, Object> lotData = lotYields.get(li.getLot());
				if (lotData == null) {
					lotData = Maps.newLinkedHashMap();
					lotData.put("tested", new Counter(li.getPartResultCount()));
					lotData.put("failed", new Counter(li.getFailedPartCount()));
					lotData.put("finished", li.getFinishTime());
					// "originalFailed" collects failures only from original production steps, so
					// retest failures can be told apart from them later.
					if (li.getTestStep()!=null && li.getTestStep().isOriginalProd()) {
						lotData.put("originalFailed", new Counter(li.getFailedPartCount()));
					}
					lotData.put("lotInsertion", li);
					lotYields.put(li.getLot(), lotData);
				} else {
					((Counter)lotData.get("tested")).increase(li.getPartResultCount());
					((Counter)lotData.get("failed")).increase(li.getFailedPartCount());
					if (li.getTestStep()!=null && li.getTestStep().isOriginalProd()) {
						Counter originalFails = (Counter)lotData.get("originalFailed");
						if (originalFails == null) {
							originalFails = new Counter(li.getFailedPartCount());
							lotData.put("originalFailed", originalFails);
						} else 
							originalFails.increase(li.getFailedPartCount());
					}
					// Keeps the latest non-null finish time. A null stored by the first insertion
					// is replaced by whatever the next insertion of that lot has.
					Date finished = (Date)lotData.get("finished");
					if ( finished == null || (li.getFinishTime() !=null && finished.before(li.getFinishTime()))) {
						lotData.put("finished", li.getFinishTime());
					}
				}
			}
		}
        // When original-production failures exist and the total exceeds them, "failed" becomes the
        // difference. For example, 30 original fails plus 10 retest fails give a total of 40, so
        // failed is set to 10. If the total equals the original count, failed keeps the total.
        for (Map.Entry<Lot, Map<String, Object>> entries : lotYields.entrySet()) {
        	Counter originalFailed = ((Counter)entries.getValue().get("originalFailed"));
        	if (originalFailed != null && originalFailed.getCount() > 0) {
        		Counter allFails = (Counter)entries.getValue().get("failed");
        		if (allFails.getCount() > originalFailed.getCount()) {
        			long finalFailed = allFails.getCount() - originalFailed.getCount();
        			logger.info(String.format("For lot %s total failed %d original failed %d use failed %d", 
        					entries.getKey().toString(), 	allFails.getCount(), originalFailed.getCount(), finalFailed));
        			entries.getValue().put("failed", new Counter((int)finalFailed));		
        		}
        	}
        }
		return lotYields;
	}
	/**
	 * Builds one row per insertion keyed by its id, in input order. A later insertion with the
	 * same id replaces the earlier row. Insertions without a finish time get no row. Returns null
	 * when given null.
	 */
	public static Map<String, Map<String, Object>> getFileYields ( Collection<LotInsertion> insertions ) {
		if (insertions == null)
			return null;
		Map<String, Map<String, Object>> lotYields = Maps.newLinkedHashMap();
		for ( LotInsertion li : insertions ) {
			if (li != null) {
				boolean sliDataFound = false;
					Map<String, Object> lotData = Maps.newLinkedHashMap();
					lotData.put("lotInsertion", li);
					// When a part result holder exists, "tested" is taken from the holder's own
					// count.
					if (li.getPartResultHolder()!=null && li.getFinishTime() != null) {
						sliDataFound = true;
						int tested = li.getPartResultHolder().getPartResultCount();
						lotData.put("tested", new Counter(tested));
						int failed = li.getFailedPartCount();
						lotData.put("failed", new Counter(failed));
						lotData.put("finished", li.getFinishTime());
						lotYields.put(li.getId(), lotData);
					}
					// Otherwise the insertion's own part result count is used, provided a finish
					// time exists.
					if (!sliDataFound && li.getFinishTime() != null) {
						lotData.put("tested", new Counter(li.getPartResultCount()));
						lotData.put("failed", new Counter(li.getFailedPartCount()));
						lotData.put("finished", li.getFinishTime());
						lotYields.put(li.getId(), lotData);
						{
System.out.format("Adding lot %s with yield %f finish time %d\n", li.getId(), li.getPercentFailed(), li.getFinishTime().getTime());
						}
					}					
			}
		}
		return lotYields;
	}
}
