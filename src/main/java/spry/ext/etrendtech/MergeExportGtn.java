/*
 * Merges the STDF files of one source directory, grouped by lot and sublot, into a single STDF
 * file per group plus a matching test record text file. The merge runs under temporarily
 * overridden global options that are restored afterwards. setupDirs must succeed first, because it
 * creates the output directory and parses the count threshold from the directory name. Source
 * files are deleted once their group has been written.
 */
package spry.ext.etrendtech;

import com.google.common.collect.Table;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfReader;
import spry.stdf.StdfFileFilter;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

/**
 * Merges the STDF files of a directory named "TestCountGreaterThan_N" into
 *  one file per lot and sublot in its "Complete" subdirectory, each with a
 *  test record file listing the part locations counted.
 */
@Deprecated
public class MergeExportGtn
{
	/**
	 * Must match the whole directory name. Group 1 is the threshold, so "TestCountGreaterThan_3"
	 * gives 3.
	 */
	private final String DIR_PATTERN = "TestCountGreaterThan_(\\d+)";
	
	private File sourceDir = null;
	private File outputDir = null;
	private int testCountGreaterThan;
	
	public MergeExportGtn(String dirName) {
		// Set in the constructor so the reader is configured before mergeFilesInDir reads any
		// file.
		StdfReader.setApiKey(606450064920241L);
		this.sourceDir = new File(dirName);
	}
	
	
	public boolean mergeFilesInDir() throws IOException, TooManyErrorsException
	{
		if (!setupDirs()) {
			return false;
		}
		
		// Disables forced superseding of duplicate X/Y parts and per-record full test info, and
		// counts the original results of retested parts. The prior values are kept so they can be
		// restored after every group is merged.
		NewOptionsManager om = NewOptionsManager.getInstance();
		Boolean oldValue = om.optionIsTrue("Force Superseding of Duplicate X/Y Parts");
		om.setOption("Force Superseding of Duplicate X/Y Parts", Boolean.FALSE);
		Boolean oldSaveAllValue = om.optionIsTrue("Save All Test Info In Every Record");
		om.setOption("Save All Test Info In Every Record", Boolean.FALSE);
		Boolean oldIncludeRetested = om.optionIsTrue("Include Original Results of Retested Parts in Counts");
		om.setOption("Include Original Results of Retested Parts in Counts", Boolean.TRUE);
		StdfFileFilter filter = new StdfFileFilter();
		
		File[] children = sourceDir.listFiles(filter);
		// Groups the files by lot id, then by sublot id, keeping each file together with its MIR.
		Map<String, Map<String, List<Pair<File, MIR>>>> lotSublotFiles = LotSubLotFileList.getLotSubLotFileLists(children);
		WaferMerger merger = new WaferMerger();
		for (String lotid : lotSublotFiles.keySet())
		{
			Map<String, List<Pair<File, MIR>>> sublotEntries = lotSublotFiles.get(lotid);
			for (final Map.Entry<String, List<Pair<File, MIR>>> entry : sublotEntries.entrySet())
			{
				// Computed once per sublot so the STDF file and its test record file share the
				// same name stem.
				String waferNameStr = merger.makeSublotStr(entry.getKey());
				// The first callback stamps each MIR with the group's lot and sublot. The second
				// names the output "<lot>_<sublot>.std" in Complete and deletes any existing file,
				// so reruns overwrite it.
				Pair<StdfDataStore, File> merged = merger.mergeWaferFiles(entry.getValue(), lotid, entry.getKey(), false, false, (MIR mir) -> {
					mir.setLot_id(lotid);
					mir.setSblot_id(entry.getKey());
				}, (MIR mir) -> {
					String fileName = String.format("%s_%s.std", lotid, waferNameStr);
					File output = new File(outputDir, fileName);
					if (output.exists()) { output.delete(); }
					return output;
				}, null);
				
				writeInfoFile(merged.second, lotid, entry.getKey(), WaferMerger.makePartLocationCounts(merged.first, testCountGreaterThan), waferNameStr);
				// Source files are removed only after the merge and the info file were written. An
				// exception earlier leaves them in place.
				for (Pair<File, MIR> nextPair : entry.getValue()) {
					nextPair.first.delete();
				}
			}
		}
		
		om.setOption("Force Superseding of Duplicate X/Y Parts", oldValue);
		om.setOption("Save All Test Info In Every Record", oldSaveAllValue);
		om.setOption("Include Original Results of Retested Parts in Counts", oldIncludeRetested);
		return true;
	}
	
	
	/**
	 * Row keys are X and column keys are Y. TotalRowCounts is the number of X/Y cells: cells
	 * (1,2)=5 and (1,3)=4 give TotalRowCounts:2 and the lines "1,2,5" and "1,3,4".
	 */
	private void writeInfoFile(File stdFile, String lotid, String sublotid, Table<Short, Short, Integer> locCounts, String waferNameStr) throws IOException {
		String infoName = String.format("%s_%s_TestRecord.txt", lotid, waferNameStr);
		File infoFile = new File(stdFile.getParentFile(), infoName);
		BufferedWriter bw = null;
		try {
			if (infoFile.exists()) { infoFile.delete(); }
			bw = new BufferedWriter(new FileWriter(infoFile));
			bw.write(String.format("LotID:%s", lotid)); bw.newLine();
			bw.write(String.format("WaferNO:%s", sublotid)); bw.newLine();
			bw.write(String.format("TotalRowCounts:%d", locCounts.size())); bw.newLine(); bw.newLine();
			bw.write("X coord,Y coord,TestCount"); bw.newLine();
			for (Short row : locCounts.rowKeySet()) {
				for (Map.Entry<Short, Integer> entry : locCounts.row(row).entrySet()) {
					bw.write(String.format("%d,%d,%d", row, entry.getKey(), entry.getValue())); bw.newLine();
				}
			}
		} finally {
			// Closing in finally releases the file even when a write throws.
			if (bw != null) { bw.close(); }
		}
	}
	
	
	private boolean setupDirs()
	{
		if (!sourceDir.exists()) {
			System.err.println("Source directory " + sourceDir.getAbsolutePath() + " does not exist.");
			return false;
		}
		outputDir = new File(sourceDir,  "Complete");
		if (!outputDir.exists()) {
			outputDir.mkdir();
		}
		Pattern pattern = Pattern.compile(DIR_PATTERN);
		Matcher m = pattern.matcher(sourceDir.getName());
		if (!m.matches()) {
			System.err.println("Bad directory name");
			return false;
		}
		// The group holds only digits, so parsing fails only on int overflow. In that case the
		// threshold stays 0 and true is still returned.
		String matchCountGroup = m.group(1);
		try {
			testCountGreaterThan = Integer.parseInt(matchCountGroup);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return true;
	}
	
	
	
	public static void main(String[] args)
	{
		if (args.length == 0) {
			System.err.println("Usage: MergeExportGtn <input folder>");
		} else {
			MergeExportGtn mer = new MergeExportGtn(args[0]);
			try {
				mer.mergeFilesInDir();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// Exits with status 0 in every case, including the usage error.
		System.exit(0);
	}
	
}
