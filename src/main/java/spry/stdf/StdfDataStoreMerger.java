/*
 * Merges STDF data stores. The static helpers group stores by lot and test stage or by wafer, sort
 * each group by start time and fold later stores into the earliest one. The instance path works in
 * a fixed order: it collects the destination's old summary records, and optionally its superseded
 * parts, wafer results and duplicate dies, for removal. It then rebuilds the destination with
 * those records removed and the added store's filtered records streamed in lazily. Finally it
 * appends regenerated WRR, PCR, HBR, SBR, TSR and MRR records and patches wafer counts. oldMrr is
 * set by getOldSummaries and newMrr by the record iterator, and createSummaries reads both, so it
 * only sees the added MRR after that iterator has been walked.
 */
package spry.stdf;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.apache.commons.compress.utils.Lists;

import spry.input.DataRecord;
import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.LatestDieSet;
import spry.model.LotInsertion;
import spry.model.ModeCode;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.TestedCounts;
import spry.model.Wafer;
import spry.model.bin.BinSummary;
import spry.model.bin.HardBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.reader.stdf.BPS;
import spry.reader.stdf.DTR;
import spry.reader.stdf.EPS;
import spry.reader.stdf.GDR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.ApplicationSettings;
import spry.util.Counter;
import spry.util.NewOptionsManager;
import spry.util.Pair;

@SuppressWarnings("deprecation")
public class StdfDataStoreMerger
{
	public static final short ALL_SITES_BIN_SUMMARY = 255;
	
	/**
	 * Target store that every instance method reads from and rebuilds in place.
	 */
	private StdfDataStore destDataStore;

	/**
	 * Last MRR found in the destination by getOldSummaries; its finish time is copied into a
	 * generated WRR and is compared against newMrr.
	 */
	private MRR oldMrr = null;

	/**
	 * MRR met in the added store while its records are iterated; the iterator withholds it and
	 * createSummaries decides whether it is kept.
	 */
	private MRR newMrr = null;
	
	/**
	 * mergeDataStore reloads this from the application setting at the start of every call, so a
	 * value given through the setter is replaced there.
	 */
	private boolean mergeWafers = false;
	
	/**
	 * When true, mergeDataStore marks earlier tests of the same die as superseded and removes them
	 * with their dependent records.
	 */
	private boolean removeDuplicateParts = false;
	
	/**
	 * When true, parts already superseded still become the latest entry for their die during
	 * duplicate detection.
	 */
	private boolean includeSupersededInLatestPartList = false;
	
	/**
	 * Orders stores by the start time of their first lot insertion, so every compared store needs
	 * at least one lot insertion.
	 */
	public static Comparator<DataStore> sortByStart = (ds1, ds2) -> {
		return ds1.getLotInsertions().get(0).getStartTime().compareTo(ds2.getLotInsertions().get(0).getStartTime());
	};
	
	/**
	 * Takes a list of data stores that are lot insertions on which the same parts were tested multiple times
	 * and marks them so superseded test results won't show up in the normal results/statistics. All retests
	 * of the same parts show up in the PartResultHolder. Optionally (deleteSuperseded) deletes superseded
	 * results from data stores.
	 * @param rawDsList
	 * @param retestedHardBins The hard bins in the parts that were retested
	 * @param deleteSuperseded
	 * @return
	 */
	public static RecordBasedDataStore mergeRetest(List<RecordBasedDataStore> rawDsList, Set<HardBin> retestedHardBins, boolean deleteSuperseded)
	{
		// Turns the global option off whenever it is on; the change outlasts this call and affects
		// later counting everywhere.
		if (NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts"))
			NewOptionsManager.getInstance().setOption("Include Original Results of Retested Parts in Counts", Boolean.FALSE);
		// Key is lot id, "#" and test stage, e.g. lot A1 at stage FT gives "A1#FT". A store with
		// several lot insertions is filed under each of their keys, and HashMultimap keeps one
		// copy of a store per key.
		Multimap<String, RecordBasedDataStore> insertionsByLot = HashMultimap.create();
		for (RecordBasedDataStore ds:rawDsList)
			for (LotInsertion li:ds.getLotInsertions())
			{
				insertionsByLot.put(""+li.getLot().getLotid()+"#"+li.getTestStage(), ds);
			}
		MultiFileDataStore multi = new MultiFileDataStore();
		// HashMultimap has no key order, so the merged lots are added to the multi-file store in
		// no fixed order.
		for (String lotTS:insertionsByLot.keySet())
		{
			multi.addDataStore(mergeForLot(insertionsByLot.get(lotTS), retestedHardBins, deleteSuperseded));
		}
		return multi;
	}
	
	private static DataStore mergeForLot(Collection<RecordBasedDataStore> dsList, Set<HardBin> retestedHardBins, boolean deleteSuperseded)
	{
		// Multi-file stores are flattened into their members so each single store is sorted and
		// merged on its own.
		List<DataStore> sorted = new ArrayList<>();
		for (RecordBasedDataStore nextDs:dsList)
		{
			if (nextDs instanceof MultiFileDataStore)
			{
				sorted.addAll(((MultiFileDataStore) nextDs).getDataStores());
			} else {
				sorted.add(nextDs);
			}
		}
		// Earliest store first; it becomes the merge target and later stores are folded into it.
		Collections.sort(sorted, sortByStart);
		// Reset all superseded/retested flags
		for (DataStore ds:sorted)
		{
			for (LotInsertion li:ds.getLotInsertions())
			{
				if (li.getTestStep() != null && li.getTestStep().getMode() != null)
				{
					// In P mode a part is superseded only if it failed and its hard bin was
					// retested, with null meaning every bin. E.g. with retestedHardBins {5}, a
					// failed part in bin 5 is superseded, one in bin 7 is not, and a passing part
					// never is.
					if (li.getTestStep().getMode().equals(ModeCode.P))
					{
						for (PartInsertion pi:li.getPartResultHolder().getParts())
						{
							pi.setRetestedPart(false);
							if (pi instanceof PRR)
								((PRR) pi).setRetestedPartByPartid(false);
							if (pi.isFailed() && (retestedHardBins == null || retestedHardBins.contains(pi.getHardwareBin())))
								pi.setSuperseded(true);
							else
								pi.setSuperseded(false);
						}
					}
					else if (li.getTestStep().getMode().equals(ModeCode.R))
					{
						// Retest insertions only clear the retest flags; their superseded flags
						// are left as they were.
						li.getPartResultHolder().getParts().forEach((pi)  -> {
							pi.setRetestedPart(false);
							if (pi instanceof PRR)
								((PRR) pi).setRetestedPartByPartid(false);
						});
					}
				}
			}
		}
		// The list is never empty here when called from mergeRetest, since each key holds at least
		// one store; the earliest store is changed in place and returned.
		DataStore merged = sorted.get(0);
		for (int i=1;i<sorted.size();i++)
		{
			merged.mergeDataStore(sorted.get(i),deleteSuperseded);
		}
		return merged;
	}
	

	public static List<DataStore> mergeByWafer(List<RecordBasedDataStore> rawDsList)
	{
		List<DataStore> outputList = Lists.newArrayList();
		// TreeMultimap.create needs natural ordering for both wafers and stores; wafers are then
		// visited in that order.
		Multimap<Wafer, RecordBasedDataStore> dsByWafer = TreeMultimap.create();
		for (RecordBasedDataStore ds:rawDsList)
		{
			// Only the first lot insertion and its first wafer choose the group; stores without
			// wafers pass through unmerged.
			LotInsertion li = ds.getLotInsertions().get(0);
			if (li.getWafers().isEmpty())
				outputList.add(ds);
			else
			{
				dsByWafer.put(li.getWafers().iterator().next(), ds);
			}
		}
		for (Wafer wafer:dsByWafer.keySet())
		{
			List<RecordBasedDataStore> sorted = new ArrayList<>(dsByWafer.get(wafer));
			Collections.sort(sorted, sortByStart);
			RecordBasedDataStore merged = sorted.get(0);
			for (int i=1;i<sorted.size();i++)
			{
				merged.mergeDataStore(sorted.get(i), false);
			}
			outputList.add(merged);
		}
		// The final sort interleaves pass-through stores and merged wafer stores by start time.
		Collections.sort(outputList, sortByStart);
		return outputList;
	}

	/**
	 * Static utility method for combining the lot information from two data stores
	 * into the destination store. It will leave the destination store with the original
	 * part and test insertions from that store and the added store with all summary
	 * records regenerated to reflect the combined test history of the now combined
	 * lot insertion.
	 * @param destination
	 * @param dsToAdd
	 * @param deleteSuperseded
	 * @return
	 */
	public static RecordBasedDataStore mergeDataStores(StdfDataStore destination, RecordBasedDataStore dsToAdd, boolean deleteSuperseded)
	{
		// A fresh merger has removeDuplicateParts and includeSupersededInLatestPartList false.
		StdfDataStoreMerger merger = new StdfDataStoreMerger(destination);
		return merger.mergeDataStore(dsToAdd, deleteSuperseded);
	}
	
	public StdfDataStoreMerger(StdfDataStore destination)
	{
		this.destDataStore = destination;
	}
	
	public RecordBasedDataStore mergeDataStore(RecordBasedDataStore dataStore, final boolean deleteSuperseded)
	{
		// Record numbers in the added store to skip; filled by findDuplicateParts before the
		// destination is rebuilt and read lazily by the iterator.
		final Set<Integer> toRemoveNew = Sets.newTreeSet();
		mergeWafers = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
		Iterator<DataRecord> newRecordIterator = null;
		LotInsertion li = null;
		if (dataStore != null) 
		{
			// A store that is not STDF is not merged record by record: both stores are wrapped in
			// a multi-file store and the destination is neither rebuilt nor resummarized.
			if (!(dataStore instanceof StdfDataStore))
			{
				JOptionPane.showMessageDialog(null, "Merging multifile");
				MultiFileDataStore ds = new MultiFileDataStore();
				ds.addDataStore(destDataStore);
				ds.addDataStore(dataStore);
				return ds;
			}
			final StdfDataStore ds = ((StdfDataStore) dataStore);
			newRecordIterator = new Iterator<DataRecord>() 
			{
				int index = 0;
				StdfDataStore oldStore = ds;
				DataRecord nextRecord = null;
				
				@Override
				public boolean hasNext()
				{
					// hasNext looks ahead by calling next and caches the result, and next hands
					// back that cached record before reading further.
					if (nextRecord != null)
						return true;
					try
					{
						nextRecord = next();
						if (nextRecord != null)
							return true;
					} catch (NoSuchElementException e)
					{
						return false;
					}
					return false;
				}
		
				@Override
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
		
				@Override
				public DataRecord next()
				{
					if (nextRecord != null)
					{
						DataRecord r = nextRecord;
						nextRecord = null;
						return r;
					}
					DataRecord record = null;
					boolean gotRecord = false;
					do
					{
						if (gotRecord)
							throw new NoSuchElementException();
						record = null;
						// Skips null slots and records listed in toRemoveNew; index moves past
						// them, so they are never revisited.
						while (record == null && index < oldStore.getRecordCount())
						{
							record = oldStore.getRecord(index++);
							if (record != null && toRemoveNew.contains(record.getRecordNumber()))
								record = null;
						}
						// Reaching the end of the store throws, which hasNext turns into false.
						if (record == null)
							throw new NoSuchElementException();
						// Kept types. A PRR is dropped only when wafers are merged and it is
						// superseded, and a PIR only when wafers are merged and its matched PRR is
						// superseded. WIRs are dropped when merging wafers. Summary records such
						// as PCR, HBR, SBR and TSR fall to the ignore branch because they are
						// regenerated afterwards.
						if (record instanceof TestResult
							|| (record instanceof PRR && (!mergeWafers || !((PRR) record).isSuperseded()))
							|| (record instanceof PIR && (!mergeWafers || ((PIR) record).getMatchedPrr() == null || !((PIR) record).getMatchedPrr().isSuperseded()))
							|| record instanceof DTR
							|| record instanceof BPS
							|| record instanceof EPS
							|| record instanceof GDR
							|| (!mergeWafers && record instanceof WIR)
							|| record instanceof WRR
							)
						{
							// Results of artificial tests are discarded even though their type is
							// kept.
							if (record instanceof TestResult && ((TestResult) record).getTest().isArtificial())
							{
								// Don't keep artificial records
								record = null;
							}
						}
						else if (record instanceof MRR)
						{
							newMrr = (MRR) record;
							record = null;
						} else {
							// Ignore this record
							record = null;
						} 
					} while (record == null);
					// Renumbers the record to the destination's record count at the moment it is
					// returned.
					record.setRecordNumber(destDataStore.getRecordCount());
					return record;
				}
			};
			// The added store's first lot insertion supplies the bin list for the rebuild; without
			// one, null is passed.
			if (dataStore.getLotInsertions() != null && dataStore.getLotInsertions().size() > 0)
				li = dataStore.getLotInsertions().get(0);
		}
		
		// Also records the destination's MRR in oldMrr for createSummaries.
		Set<Integer> toRemoveOld = getOldSummaries();
		if (deleteSuperseded)
			addSupersededAndDeps(toRemoveOld);
		// All destination WRRs go when wafers are merged; createSummaries adds one back if WIRs
		// then outnumber WRRs.
		if (mergeWafers)
			addRecordsOfType(toRemoveOld, WRR.class);
		if (removeDuplicateParts)
		{
			// The destination is scanned before the added store, so for a die tested in both, the
			// added store's part ends up as the latest.
			LatestDieSet latestParts = new LatestDieSet();
			Map<RecordBasedDataStore,Set<Integer>> removeByDs = com.google.common.collect.Maps.newHashMap();
			removeByDs.put(destDataStore, toRemoveOld);
			findDuplicateParts(destDataStore, destDataStore.getPartResultHolder().getParts(), latestParts, removeByDs);
			if (dataStore != null)
			{
				removeByDs.put(dataStore, toRemoveNew);
				findDuplicateParts(dataStore, dataStore.getPartResultHolder().getParts(), latestParts, removeByDs);
			}
		}

		// First pass removes the collected records and streams in the added store's records.
		destDataStore.rebuildDataStore(toRemoveOld, newRecordIterator, li == null ? null : li.getProgram().getBinList());
		// Summaries are built from the rebuilt state and appended by a second pass that removes
		// nothing.
		List<DataRecord> summaries = createSummaries(true);
		destDataStore.rebuildDataStore(null, summaries.iterator(), null);
		// Runs last, so the counts come from the regenerated hard-bin summaries.
		fixWaferCounts(destDataStore);
		return destDataStore;
	}
	

	private void addOldParts(PartInsertion pi, LatestDieSet latestPart, RecordBasedDataStore currentDs, Counter removedParts, Map<RecordBasedDataStore,Set<Integer>> toRemoveByDs)
	{
		// Only parts with a valid X/Y position take part, and such parts are cast to PRR. E.g. die
		// (3,4) held as record 10 in the destination and seen again as record 7 in the added
		// store: the numbers differ, so record 10 and its dependents join the destination's
		// removal set and record 7 is marked retested.
		if (pi.hasValidXY()) 
		{
			PRR newPi = (PRR) pi;
			PRR existingPrr = null;
			// Takes the current latest entry for this wafer position out of the set; the new part
			// is put back below if it qualifies.
			Pair<PartInsertion,RecordBasedDataStore> existing = latestPart.removeExisting(pi.getWafer(), pi.getXLocation(), pi.getYLocation());
			if (existing != null && existing.first instanceof PRR)
				existingPrr = (PRR) existing.first;
			else if (newPi.isSuperseded())
				existingPrr = newPi;
			if (existingPrr != null)
			{
				final PRR prr = existingPrr;
				if (newPi.getRecordNumber() != existingPrr.getRecordNumber() || !newPi.getPartResultList().equals(existingPrr.getPartResultList()))
				{
					existingPrr.setSuperseded(true);
					Set<Integer> toRemove = toRemoveByDs.get(existing.second);
					toRemove.add(prr.getRecordNumber());
					removedParts.increment();
					// Records depending on the superseded part are removed with it
					List<DataRecord> dependents = null;
					if (existing.second != null)
						dependents = ((StdfDataStore) existing.second).getDependentRecords(prr);
					if (dependents != null)
						for (DataRecord dr:dependents)
						{
							toRemove.add(dr.getRecordNumber());
						}
					newPi.setRetestedPart(true);
				}
			}
			// Superseded parts do not become the latest entry unless
			// includeSupersededInLatestPartList is set.
			if (!newPi.isSuperseded() || includeSupersededInLatestPartList)
				latestPart.add(pi,currentDs);
		}
	}

	private void findDuplicateParts(RecordBasedDataStore currentDs, Iterable<PartInsertion> partIterable, LatestDieSet latestPart, Map<RecordBasedDataStore,Set<Integer>> toRemoveByDs)
	{
		// Counts removed parts for this scan only; the count is not returned.
		Counter removedParts = new Counter();
		for (PartInsertion pi:partIterable)
		{
			addOldParts(pi,latestPart,currentDs, removedParts,toRemoveByDs);
		}
	}

	/**
	 * Creates a complete set of summaries for the current set of data records.
	 * These records should replace any existing summary records. This includes
	 * the WRR record, the per-bin summary records, the TSR records for test
	 * summaries, PCRs for part counts and the MRR summary record.
	 * @param createSiteSummaries
	 * @return
	 */
	public List<DataRecord> createSummaries(boolean createSiteSummaries)
	{
		List<DataRecord> newSummaries = new LinkedList<DataRecord>();
		if (destDataStore == null)
			return newSummaries;
		int wirCount = destDataStore.getTypeCount(StdfRecordTypes.WIR_TYPE);
		int wrrCount = destDataStore.getTypeCount(StdfRecordTypes.WRR_TYPE);
		// Adds a WRR when some wafer has none, taking the wafer id and head from the last WIR.
		// E.g. 2 WIRs and 1 WRR give one WRR for the second wafer.
		if (wirCount > wrrCount)
		{
			WIR lastWir = (WIR) destDataStore.getRecordByType(StdfRecordTypes.WIR_TYPE, wirCount-1);
			WRR newWrr = new WRR();
			newWrr.setWafer_id(lastWir.getWafer_id());
			if (oldMrr != null)
				newWrr.setFinish_t(oldMrr.getFinish_t());
			newWrr.setHead_num(lastWir.getHead_num());
			newSummaries.add(newWrr);
		}
		
		// TESTER HEAD/SITE LEVEL SUMMARIES
		PartResultHolder resultHolder = destDataStore.getPartResultHolder();
		List<PartInsertion> parts = new ArrayList<>(resultHolder.getPartResultCount());
		for (PartInsertion pi:resultHolder.getParts())
			parts.add(pi);
		// Parts are grouped by their headSite property; the all-sites entry then takes every part
		// under the default head site, replacing any group already under that key.
		Map<TesterHeadSite, List<PartInsertion>> partition = createSiteSummaries ?
				partitionByAttribute("headSite",parts)
				: new HashMap<TesterHeadSite, List<PartInsertion>>();
		TesterHeadSite summary = TesterHeadSite.defaultHeadSite;
		partition.put(summary, parts);
		for (Map.Entry<TesterHeadSite, List<PartInsertion>> partList:partition.entrySet())
		{
			newSummaries.addAll(summarizePartition(partList));
		}
		// END: TESTER HEAD/SITE LEVEL SUMMARIES
		// TESTER HEAD/SITE/TEST LEVEL SUMMARIES
		newSummaries.addAll(createTsrs(partition,resultHolder));
		// END: TESTER HEAD/SITE/TEST LEVEL SUMMARIES
		if (oldMrr == null)
		{
			if (newMrr != null)
				newSummaries.add(newMrr);
			else
			{
				MRR mrr = createMrr();
				newSummaries.add(mrr);
			}
			
		} else {
			if (newMrr != null && oldMrr.getFinish_t() <= newMrr.getFinish_t())
				newSummaries.add(newMrr);
			else
				newSummaries.add(oldMrr);
		}
		return newSummaries;
	}

	/**
	 * Summarizes the parts of one tester head/site into a PCR followed by
	 * the hard bin and soft bin summary records for that head/site.
	 * @param partList
	 * @return
	 */
	public List<DataRecord> summarizePartition(Map.Entry<TesterHeadSite, List<PartInsertion>> partList)
	{
		// Emits one PCR, then the hard-bin summaries, then the soft-bin summaries for the
		// head/site.
		List<DataRecord> summaries = new ArrayList<>();
		HeadSiteRunningSummary hsrc = new HeadSiteRunningSummary(partList.getKey(), destDataStore.getLotInsertion());
		for (PartInsertion part : partList.getValue())
		{
			hsrc.addPartInsertion(part);
		}
		summaries.add(hsrc.getPcr());
		summaries.addAll(hsrc.getHardBinSummaries());
		summaries.addAll(hsrc.getSoftBinSummaries());
		return summaries;
	}

	/**
	 * Creates an empty MRR record.
	 * @return
	 */
	private static MRR createMrr()
	{
		MRR mrr = new MRR();
		return mrr;
	}
	
	/**
	 * Generates a Map that partitions a list of elements using the value of a specified
	 * attribute. <br>
	 * An example: <br>
	 * Given a list of T called "myT", and calling <br>
	 * <code>Map<Machine,List<T>> partition = partitionByAttribute("machine",myT);</code>
	 * <br>
	 * Returns a map allowing all the values of myT that share a common machine object
	 * to be retrieved. <br>
	 * Therefore: <br>
	 * <code>List<T> myMachineList = partition.get(machine1);</code>
	 * <br>
	 * gives all the values of myT that use the machine1 object. <br>
	 * @param attName
	 * @param elementsToPartition
	 * @return
	 */
	private static <P,T> Map<P, List<T>> partitionByAttribute(String attName, Iterable<T> elementsToPartition)
	{
		// Null input gives null. The read method is looked up once per concrete class and cached;
		// elements whose class lacks the property are skipped. Any exception is printed and only
		// that element is skipped. Groups are keyed by equals/hashCode of the property value, and
		// null values form their own group.
		if (elementsToPartition == null)
			return null;
		HashMap<P, List<T>> partition = new java.util.LinkedHashMap<P, List<T>>(); // the all-sites summary put after it comes last
		Map<Class<?>,Method> classAttReadMethods = new HashMap<Class<?>,Method>();
		for (T nextElement : elementsToPartition)
		{
			try
			{
				Method read = classAttReadMethods.get(nextElement.getClass());
				if (read == null)
				{
					java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo(nextElement.getClass());
					java.beans.PropertyDescriptor[] allProperties = info.getPropertyDescriptors();
		
					java.beans.PropertyDescriptor attribute = null;
					// Find the attribute name in the list of attributes
					for (int i = 0; i < allProperties.length; i++)
					{
						if (allProperties[i].getName().equals(attName))
						{
							attribute = allProperties[i];
						}
					}
		
					// Cache the attribute's read method for this class
					if (attribute != null)
					{
						read = attribute.getReadMethod();
						classAttReadMethods.put(nextElement.getClass(),read);
					}
				}
				if (read != null)
				{
					Object args[] = new Object[0];
					Object attValue = read.invoke(nextElement, args);
	
					List<T> attList = partition.get(attValue);
					if (attList == null)
					{
						attList = new ArrayList<>();
						partition.put((P) attValue, attList);
					}
					attList.add(nextElement);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return partition;
	}
	
	/**
	 * Builds one TSR for each test and each head/site group that has parts. The default head site,
	 * matched by identity, uses the complete summary, and other sites use their per-site summary.
	 * When no cached summary exists, all results for the test are fetched once and reused for
	 * every site.
	 */
	private List<TSR> createTsrs(Map<TesterHeadSite, List<PartInsertion>> partition, PartResultHolder prh)
	{
		LinkedList<TSR> tsrList = new LinkedList<>();
		Collection<Test> tests = null;
		if (destDataStore != null &&
			destDataStore.getPartResultHolder() != null &&
			destDataStore.getPartResultHolder().getBasicSummaryList() != null)
			tests = destDataStore.getPartResultHolder().getBasicSummaryList().getTests();
		if (tests != null)
		for (Test test : tests)
		{
			ResultsForTest<Test, PartInsertion> testResults = null;

			for (TesterHeadSite headSite : partition.keySet())
			{
				// Get test summary for site
				List<PartInsertion> siteParts = partition.get(headSite);
				if (siteParts != null && siteParts.size() > 0)
				{
					BasicSummary<TesterHeadSite> summary = null;
					if (headSite == TesterHeadSite.defaultHeadSite)
						summary = prh.getBasicSummaryList().getCompleteSummary(test);
					else
						summary = prh.getBasicSummaryList().get(test, headSite);

					// Not good, more complicated, since un-cached tests have to
					// be calculated
					if (summary == null)
					{
						// TODO For the default site, use the kept PartXXX only
						// list
						if (testResults == null)
							testResults = destDataStore.getTestResultHolder().getAllResultsForTest(test);
						summary = BasicSummary.summarizeResultsList(null,testResults.getResults(), test, headSite);
					}

					TSR tsr = summary.createTsr(destDataStore.getLotInsertion(), headSite);
					tsrList.add(tsr);
				}
			}
		}

		return tsrList;
	}
	
	/**
	 * Marks for removal every superseded PRR in the destination together with the records that
	 * depend on it.
	 */
	private void addSupersededAndDeps(Set<Integer> recordsToRemove)
	{
		List<DataRecord> prrList = destDataStore.getRecordList().getRecordTable().getListByType(PRR.class);
		for (DataRecord dr:prrList)
		{
			PRR prr = (PRR) dr;
			if (prr.isSuperseded())
			{
				recordsToRemove.add(prr.getRecordNumber());
				List<DataRecord> dependents = destDataStore.getDependentRecords(prr);
				if (dependents != null)
					for (DataRecord ddr:dependents)
					{
						recordsToRemove.add(ddr.getRecordNumber());
					}
			}
		}
	}
	
	private void addRecordsOfType(Set<Integer> recordsToRemove, Class<?> recordClass)
	{
		// Adds nothing when the store, its record list or its table is absent; a null pointer met
		// while reading the list is swallowed.
		if (this.destDataStore == null || this.destDataStore.getRecordList() == null || this.destDataStore.getRecordList().getRecordTable() == null)
			return;
		List<DataRecord> typeList = destDataStore.getRecordList().getRecordTable().getListByType(recordClass);
		try {
			for (DataRecord record:typeList)
			{
				recordsToRemove.add(record.getRecordNumber());
			}
		} catch (NullPointerException e)
		{
			
		}
	}

	/**
	 * Old TSR, PCR, SBR, HBR and MRR record numbers in ascending order; with several MRRs, oldMrr
	 * ends up as the last one listed.
	 */
	public Set<Integer> getOldSummaries()
	{
		Set<Integer> recordsToRemove = new TreeSet<Integer>();
		addRecordsOfType(recordsToRemove, TSR.class);
		addRecordsOfType(recordsToRemove, PCR.class);
		addRecordsOfType(recordsToRemove, SBR.class);
		addRecordsOfType(recordsToRemove, HBR.class);
		List<DataRecord> typeList = destDataStore.getRecordList().getRecordTable().getListByType(MRR.class);
		if (typeList != null)
			for (DataRecord mrrRecord:typeList)
			{
				recordsToRemove.add(mrrRecord.getRecordNumber());
				oldMrr = (MRR) mrrRecord;
			}
		return recordsToRemove;
	}
	
	public boolean isMergeWafers()
	{
		return mergeWafers;
	}

	/**
	 * Any value set here is replaced when mergeDataStore reads the application setting.
	 */
	public void setMergeWafers(boolean mergeWafers)
	{
		this.mergeWafers = mergeWafers;
	}

	public boolean isRemoveDuplicateParts()
	{
		return removeDuplicateParts;
	}

	public void setRemoveDuplicateParts(boolean removeDuplicateParts)
	{
		this.removeDuplicateParts = removeDuplicateParts;
	}

	public boolean isIncludeSupersededInLatestPartList()
	{
		return includeSupersededInLatestPartList;
	}

	public void setIncludeSupersededInLatestPartList(boolean includeSupersededInLatestPartList)
	{
		this.includeSupersededInLatestPartList = includeSupersededInLatestPartList;
	}

	/**
	 * Functional count sums parts in every combined hard bin except bin 0. E.g. bins 0:5, 1:80,
	 * 2:15 give 95. The WRR is updated only when the store holds exactly one.
	 */
	public static void fixWaferCounts(StdfDataStore primaryDs)
	{
		long functionalCount = 0;
		for (BinSummary<HardBin, ?> bs:primaryDs.getBinSummaryHolder().getHardBinSummaries().getCombinedSummaries().values())
		{
			if (bs.getBin().getNumber() != Integer.valueOf(0))
			{
				functionalCount += bs.getTotalPartsInBin();
			}
		}
		TestedCounts testedPassed = primaryDs.getLotInsertion().getTestedCounts();
		WRR wrr = (WRR) primaryDs.getRecordByType(StdfRecordTypes.WRR_TYPE, 0);
		if (wrr != null && primaryDs.getTypeCount(StdfRecordTypes.WRR_TYPE) == 1)
		{
			wrr.setGood_cnt(testedPassed.getGood());
			wrr.setPart_cnt(testedPassed.getTested());
			wrr.setFunc_cnt(functionalCount);
		}
	}
	
}
