/*
 * Gathers a loaded data set behind one interface: holders for tests, part results, test results
 * and bin summaries, the lot insertions and data files behind it, listeners, saving, merging with
 * a second store, the test-to-bin mapping, wafer map settings and collected errors. It is also a
 * DataHolder, serializable and comparable.
 */
package spry.model;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import spry.input.DataFile;
import spry.model.bin.BinSummaryHolder;
import spry.model.part.PartResultHolder;
import spry.model.test.TestBinMapping;
import spry.model.test.TestHolder;
import spry.model.test.TestResultHolder;
import spry.util.ErrorStore;

public interface DataStore extends DataHolder, Serializable, Comparable<DataStore>
{
   /*
    * NOTE: Use pure table terminolgy.
    */
   TestHolder getTestHolder();

   PartResultHolder getPartResultHolder();

   /**
    * BasicSummaryList.getFullySummarized reads every result for a test through this holder when
    * rebuilding a combined summary.
    */
   TestResultHolder getTestResultHolder();

   BinSummaryHolder getBinSummaryHolder();

   /************************************************/

   List<LotInsertion> getLotInsertions();

   int getDataFileCount();

   DataFile getDataFile(int index);

   void addListener(DataStoreListener listener);

   /************************************************/

   boolean isSaveAllowed(StringBuffer reason);

   void save(OutputStream out, DataFile dataFile);

   DataStore mergeDataStore(DataStore secondarySpryObject,
         boolean fixTestData);

   Set<String> getAllConditionNames();

   void clear();

   TestBinMapping getTestBinMapping();

   WaferMapConfiguration getWaferMapConfiguration();

   ErrorStore getErrors();
}
