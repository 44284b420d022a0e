/*
 * Reads a list of STDF wafer files, can add a fixed offset to their times, and folds them one by
 * one into the first file's data store with StdfDataStoreMerger. Each intermediate result is saved
 * to a temporary file and reloaded before the next file is merged. The first file's MIR becomes
 * the lot header for the output. Before every save, the WIR and WRR wafer ids are overwritten with
 * the given sublot string and the caller's mirUpdate callback receives the MIR. Static helpers
 * count parts per X/Y location in a TreeBasedTable and keep the locations whose count passes a
 * threshold.
 */
package spry.ext.etrendtech;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import spry.model.DataStoreFactory;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.StdfDataStoreMerger;
import spry.util.Counter;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class WaferMerger
{
   // eight hours, in seconds
   private static final long                      timeAdj     = 28800;

   public WaferMerger()
   {
   }

   /**
    * Returns the merged store and the file it was written to, whose name comes from
    * fileNameCreate. mirUpdate and fileNameCreate are called unconditionally, while
    * partResultCount is skipped when null.
    */
   public Pair<StdfDataStore, File> mergeWaferFiles(List<Pair<File, MIR>> files, String lotId, String subLotStr, boolean mergeDups,
         boolean shiftFileTimes, Consumer<MIR> mirUpdate, Function<MIR, File> fileNameCreate,
         Consumer<PartResultHolder> partResultCount)
         throws IOException, TooManyErrorsException
   {
      boolean isRequireMerge = false;
      MIR mir = null;
      StdfDataStore baseWafer = null;
      StdfDataStoreMerger ts;
      int fileIdx = 1;
      for (Pair<File, MIR> pair : files)
      {
         StdfDataStore ds = readFile(pair.first);
         if (partResultCount != null)
            partResultCount.accept(ds.getPartResultHolder());
         if (shiftFileTimes)
         {
            advanceTimes(ds);
         }
         // For three files this is false on the first pass, because baseWafer is still null, and
         // true on the next two. A single file always sets it true.
         isRequireMerge = files.size() == 1 || baseWafer != null;
         if (baseWafer == null)
         {
            baseWafer = ds;
            // Only the first file's MIR is kept and edited; the MIRs of later files are not used
            // for the header.
            mir = ((StdfLotInsertion) baseWafer.getLotInsertion()).getMir();

            if (mir.getLot_id() != null && pair.first.getName().toLowerCase().contains("std_1"))
            {
               StringBuilder sb = new StringBuilder(mir.getLot_id());
               sb.append("_(\\d+)_CP\\d+.*");
               String sbLot = mir.getSblot_id();
               // A four-character sublot keeps its first two characters, minus one leading zero:
               // "0305" becomes "3", and "1204" becomes "12".
               if (sbLot != null && sbLot.length() == 4)
               {
                  sbLot = sbLot.substring(0, 2);
                  if (sbLot.startsWith("0"))
                  {
                     sbLot = sbLot.substring(1, 2);
                  }
                  System.out.println("Change sbLot " + mir.getSblot_id() + " to " + sbLot);
                  mir.setSblot_id(sbLot);
               }
               mir.setLot_id(lotId);
            }
         }

         if (isRequireMerge)
         {
            ts = new StdfDataStoreMerger(baseWafer);
            ts.setMergeWafers(true);
            ts.setRemoveDuplicateParts(mergeDups);
            ts.setIncludeSupersededInLatestPartList(true);
            // With a single file, null is passed, so the merger runs over the base store alone
            // under the same duplicate settings.
            ts.mergeDataStore((files.size() == 1) ? null : ds, false);
            // fileIdx starts at 1, so the temp round trip follows every merge except the last.
            // With three files it happens after file 2 (2 < 3) but not after file 3.
            if (fileIdx < files.size())
            {
               // write the intermediate merge to a temp file and reload it
               File temp = File.createTempFile("abcde", ".stdf");
               mirUpdate.accept(mir);
               fixWaferIds(baseWafer, subLotStr);
               actualFileSave(baseWafer, temp);
               // The reloaded store replaces baseWafer, so the next file is merged into what was
               // just written to disk.
               baseWafer = readFile(temp);
               temp.delete();
            }
         }
         ++fileIdx;
      }
      // This runs even when no intermediate save happened, as with one or two files.
      fixWaferIds(baseWafer, subLotStr);
      StdfDataStoreMerger.fixWaferCounts(baseWafer);
      mirUpdate.accept(mir);

      File copyFile = fileNameCreate.apply(mir);
      actualFileSave(baseWafer, copyFile);

      return new Pair<StdfDataStore, File>(baseWafer, copyFile);
   }

   private void actualFileSave(StdfDataStore baseWafer, File copyFile) throws IOException
   {
      // Any existing file at the target path is removed before writing.
      if (copyFile.exists())
         copyFile.delete();
      try (BufferedOutputStream outputStr = new BufferedOutputStream(new FileOutputStream(copyFile)))
      {
         // The store's first data file is passed to save alongside the stream.
         baseWafer.save(outputStr, baseWafer.getDataFile(0));
      }
   }

   private void fixWaferIds(StdfDataStore baseWafer, String subLotStr)
   {
      // Only the first WIR and WRR (index 0) are renamed, and each only if present.
      WIR wir = (WIR) baseWafer.getRecordByType(StdfRecordTypes.WIR_TYPE, 0);
      if (wir != null)
      {
         wir.setWafer_id(subLotStr);
      }
      WRR wrr = (WRR) baseWafer.getRecordByType(StdfRecordTypes.WRR_TYPE, 0);
      if (wrr != null)
      {
         wrr.setWafer_id(subLotStr);
      }
   }

   private StdfDataStore readFile(File f) throws IOException, TooManyErrorsException
   {
      // The cast assumes the loader returns an STDF store; any other type throws
      // ClassCastException.
      StdfDataStore newFile = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(f);
      return newFile;
   }

   private void advanceTimes(StdfDataStore ds)
   {
      // Shifts the MRR and WRR finish times and the WIR start time by timeAdj, each only when the
      // record exists.
      MRR mrr = (MRR) ds.getRecordByType(StdfRecordTypes.MRR_TYPE, 0);
      if (mrr != null)
      {
         mrr.setFinish_t(mrr.getFinish_t() + timeAdj);
      }
      WRR wrr = (WRR) ds.getRecordByType(StdfRecordTypes.WRR_TYPE, 0);
      if (wrr != null)
      {
         wrr.setFinish_t(wrr.getFinish_t() + timeAdj);
      }
      WIR wir = (WIR) ds.getRecordByType(StdfRecordTypes.WIR_TYPE, 0);
      if (wir != null)
      {
         wir.setStart_t(wir.getStart_t() + timeAdj);
      }
   }

   /**
    * Numeric input is zero-padded to three digits: "7" becomes "007", "1234" stays "1234" and "-5"
    * becomes "-05". Non-numeric input such as "A1" is returned unchanged.
    */
   public String makeSublotStr(String rawStr)
   {
      String subLotStr = rawStr;
      try
      {
         int waferNum = Integer.parseInt(rawStr);
         subLotStr = String.format("%03d", waferNum);
      }
      catch (NumberFormatException n)
      {
         // not a number, keep the raw string
      }
      return subLotStr;
   }

   /**
    * Adds one to the counter at each part's X/Y location, creating a counter set to 1 the first
    * time a location is seen.
    */
   public static void addPartLocations(PartResultHolder prh, Table<Short, Short, Counter> allPartCounts)
   {
      for (PartInsertion pi : prh.getParts())
      {
         short x = Short.MIN_VALUE;
         short y = Short.MIN_VALUE;
         if (pi.hasValidXY())
         {
            x = pi.getXLocation();
            y = pi.getYLocation();
         }
         Counter c = allPartCounts.get(pi.getXLocation(), pi.getYLocation());
         if (c == null)
         {
            c = new Counter(1);
            allPartCounts.put(pi.getXLocation(), pi.getYLocation(), c);
         }
         else
         {
            c.increment();
         }
      }
   }

   /**
    * The comparison is strict, so a threshold of 1 keeps only locations counted twice or more. The
    * result is a TreeBasedTable, so rows and columns come out in sorted order.
    */
   public static Table<Short, Short, Integer> getPartsWithCountGreaterThan(Table<Short, Short, Counter> allPartCounts, int testCountGreaterThan)
   {
      Table<Short, Short, Integer> partsGreaterThan = TreeBasedTable.create();
      for (Map.Entry<Short, Map<Short, Counter>> rowEntry : allPartCounts.rowMap().entrySet())
      {
         for (Map.Entry<Short, Counter> colEntry : rowEntry.getValue().entrySet())
         {
            if (colEntry.getValue().getCount() > testCountGreaterThan)
            {
               partsGreaterThan.put(rowEntry.getKey(), colEntry.getKey(), (int) colEntry.getValue().getCount());
            }
         }
      }
      return partsGreaterThan;
   }

   /**
    * Counts the parts of one store per location. For example, a threshold of 1 returns the
    * locations that appear more than once.
    */
   public static Table<Short, Short, Integer> makePartLocationCounts(StdfDataStore ds, int testCountGreaterThan)
   {
      Table<Short, Short, Counter> allPartCounts = TreeBasedTable.create();
      PartResultHolder prh = ds.getPartResultHolder();
      addPartLocations(prh, allPartCounts);

      return getPartsWithCountGreaterThan(allPartCounts, testCountGreaterThan);
   }
}
