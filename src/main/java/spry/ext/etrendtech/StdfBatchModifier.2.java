/*
 * Groups the STDF files in one directory by lot and sublot and merges each group into one STDF
 * file under a "Complete" subfolder, rewriting MIR fields along the way. It also writes two text
 * info files next to each merged file. changeFilesInDir sets merge options on the shared
 * NewOptionsManager singleton and restores four of them afterwards. For each sublot it splits the
 * files by name into retest and non-retest sets and calls makeSubLotFile on each set, and on all
 * files together when both sets exist. makeSubLotFile sorts by start time, derives the output lot
 * and sublot names, merges, writes the info files and can delete the inputs.
 */
package spry.ext.etrendtech;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import spry.model.LotInsertion;
import spry.model.TestedCounts;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.WCR;
import spry.stdf.StdfFileFilter;
import spry.util.Counter;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class StdfBatchModifier {

	private File dir;
	private DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        
	private static final long timeAdj = 28800; // # of seconds to add to timestamps for local time (28800)
        
	Logger logger = Logger.getLogger("spry.ext.etrendtech");
        
	public StdfBatchModifier(String dir) {
		StdfReader.setApiKey(0L); // placeholder: set the licensed API key here
                
		this.dir = new File(dir);
		df.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
	}
        
	private void changeFilesInDir() {
		if(dir.exists() && dir.isDirectory()){						
			// These options are process-wide, so the previous values are captured here and
			// restored after the loop. Later merges in the same JVM then see the caller's settings
			// again.
			NewOptionsManager om = NewOptionsManager.getInstance();
			om.setOption("Allow Multiple Tests Per Number", true);
			Boolean oldValue = om.optionIsTrue("Force Superseding of Duplicate X/Y Parts");
			om.setOption("Force Superseding of Duplicate X/Y Parts", false);
			
			Boolean oldSaveAllValue = om.optionIsTrue("Save All Test Info In Every Record");
			om.setOption("Save All Test Info In Every Record", false);
			
			Boolean oldIncludeRetested = om.optionIsTrue("Include Original Results of Retested Parts in Counts");
			om.setOption("Include Original Results of Retested Parts in Counts", false);
			
			Boolean oldMergeWafers = om.optionIsTrue("Merge Wafers When Merging Files");
			om.setOption("Merge Wafers When Merging Files", true);
			
			StdfFileFilter filter = new StdfFileFilter();
			
			File[] children = dir.listFiles(filter);	
			Map<String, Map<String, List<Pair<File, MIR>>>> lotSublotFiles = LotSubLotFileList.getLotSubLotFileLists(children);
			
			for(String lotid:lotSublotFiles.keySet()){
				Map<String, List<Pair<File, MIR>>> sublotEntries = lotSublotFiles.get(lotid);
				for(Map.Entry<String, List<Pair<File, MIR>>> slEntry:sublotEntries.entrySet()){
					// Each sublot runs inside its own try, so one failing sublot is only printed.
					// The remaining sublots still run and the options are still restored.
					try{
						String sublot = slEntry.getKey();
						List<Pair<File,MIR>> files = slEntry.getValue();
                                                
						// A retest file needs text before and after "CP", one digit and "R" across
						// the whole name. "A_CP2R1.std" matches; "A_CP2_1.std" does not.
						List<Pair<File,MIR>> rFiles = files.stream().filter(f->f.first.getName().matches(".+CP\\dR.+")).collect(Collectors.toList());
						List<Pair<File,MIR>> nFiles = files.stream().filter(f->!f.first.getName().matches(".+CP\\dR.+")).collect(Collectors.toList());
						// This is non-empty only when both retest and non-retest files exist, and
						// then it holds every file in the sublot.
						List<Pair<File,MIR>> tFiles = (rFiles.isEmpty() || nFiles.isEmpty())?ImmutableList.of():files;
                                                
                       makeSubLotFile(nFiles, "N", lotid, sublot, rFiles.isEmpty()); // merge non-retest files; delete originals only if there are no retest files
						// The delete flags keep each original until the last merge that reads it.
						// N deletes only when there are no R files, R deletes only when no T merge
						// follows, and T always deletes.
						if(!rFiles.isEmpty()){
							makeSubLotFile(rFiles, "R", lotid, sublot, tFiles.isEmpty()); // merge retest files; delete originals only if no total file follows
						}
						if(!tFiles.isEmpty()){
							makeSubLotFile(tFiles, "T", lotid, sublot, true); // merge all files and delete originals
                                                                                    						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
                                        
				}
			}

			om.setOption("Force Superseding of Duplicate X/Y Parts", oldValue);
			om.setOption("Save All Test Info In Every Record", oldSaveAllValue);
			om.setOption("Include Original Results of Retested Parts in Counts", oldIncludeRetested);
			om.setOption("Merge Wafers When Merging Files", oldMergeWafers);
		}
		else{
			System.err.format("Provided directory %s does not exist or is not accessible\n", dir.getAbsolutePath());
		}
	}


	public void makeSubLotFile(List<Pair<File, MIR>> files, String protCode, String lotid, String sublotid, boolean deleteOriginal) throws IOException, TooManyErrorsException {
		// Sorts in place by ascending MIR start time, so files.get(0) is the earliest-started file
		// used for the lot-number match below.
		Collections.sort(files, (p1,p2) -> {
			long d1 = p1.second.getStart_t();
			long d2 = p2.second.getStart_t();
			return (int)(d1-d2);
		});

		MIR firstMir = null;    		
		// An empty list writes nothing. This happens for the N call when every file in the sublot
		// is a retest.
		if(files.isEmpty()) return;    		
		WaferMerger wMerger = new WaferMerger();        		
		Table<Short,Short, Counter> combinedPartCounts = TreeBasedTable.create();        		

		String sbLot = sublotid;
		String useLot = lotid;        		

		// A 4-character sublot keeps its first two characters, minus a leading zero. "0312"
		// becomes "03" and then "3", and "1203" becomes "12". Other lengths pass through
		// unchanged.
		if(sbLot != null && sbLot.length() == 4) {
			sbLot = sbLot.substring(0, 2);

			if(sbLot.startsWith("0")) {
				sbLot = sbLot.substring(1, 2);
			}
		}

		if(!files.isEmpty()){
			Pair<File,MIR> firstPair = files.get(0);

			if(firstPair.first != null) {
				// lotid is used as the start of the regex. With lotid "LOT1", a first file named
				// "LOT1_07_CP1_x.std" gives useLot "LOT1.07"; without a match useLot stays lotid.
				StringBuilder pattern = new StringBuilder(lotid);
				pattern.append("_(\\d+)_CP\\d+.*");
				Pattern p = Pattern.compile(pattern.toString());

				Matcher matcher = p.matcher(firstPair.first.getName());
				if(matcher.matches()) {
					String num = matcher.group(1);

					useLot = lotid+"."+num;	                  					
				}
			}
		}
		// These are effectively-final copies so the lambdas below can read the adjusted names.
		String finalSbLot = sbLot;
		String finalLot = useLot;
		// The first lambda rewrites a MIR and the second picks the output file from a MIR. The
		// third adds each PRH location to combinedPartCounts for the touchdown report.
		Pair<StdfDataStore, File> merged = wMerger.mergeWaferFiles(files, useLot, sbLot, true, true,
				mir->{
					// The directory name supplies the test code (first three characters) and the
					// mode code (fourth character). For a directory "ABCD" that gives test "ABC"
					// and mode "D"; shorter names keep the MIR values.
					String dirName = dir.getName();
					
					String newTestCode = mir.getTest_cod();
					if(dirName.length() > 2) {
						newTestCode = dirName.substring(0, 3);
					}

										
					String modeCode = mir.getMode_cod();
					if(dirName.length() > 3) {
						modeCode = dirName.substring(3, 4);
					}
							        						
					mir.setTest_cod(newTestCode);
					if(protCode != null) {
						mir.setProt_cod(protCode);
					}
					mir.setMode_cod(modeCode);                                        		
					// Both MIR times are shifted by timeAdj, so start_t in the output differs from
					// the value used for sorting.
					mir.setSetup_t(mir.getSetup_t()+timeAdj);
					mir.setStart_t(mir.getStart_t()+timeAdj);

					mir.setLot_id(finalLot);
					mir.setSblot_id(finalSbLot);
					String prog = mir.getJob_nam();
					// A job name "PROG_B2" sets job_rev to "B2". "PROG_" splits to a single part,
					// so job_rev becomes "1.0" only if it was empty. Names without "_" leave
					// job_rev untouched.
					if(prog.indexOf("_")>-1){
						String[] progParts = prog.split("\\_");
						if(progParts.length>1){
							mir.setJob_rev(progParts[1]);
						}else if(mir.getJob_rev() == null || mir.getJob_rev().isEmpty()){
							mir.setJob_rev("1.0");
						}
					}
				},
				mir -> {
					String shortProgName = getShortProgram(mir);
			        wMerger.makeSublotStr(sublotid);
					// With lot "LOT1.07", sublot "3", directory "ABCD", protCode "N", program
					// "PROG", tester type "T" and node "N1", the name is
					// "LOT1.07_3_ABCD_N_#_PROG_T-N1.STD". The whole name is upper-cased.
					String newName = String.format("%s_%s_%s_%s_#_%s_%s-%s.std", 
							finalLot, finalSbLot, dir.getName(), protCode, shortProgName,mir.getTstr_typ(),mir.getNode_nam()).toUpperCase();                                               
                    
					File completeDir = new File(dir, "Complete");    		
					
					if(!completeDir.exists()){
						completeDir.mkdir();
					}
					
					File newFile = new File(completeDir, newName);
					// An existing file with the same name is removed first, so rerunning a
					// directory replaces earlier output.
					if(newFile.exists()) {
						newFile.delete();
					}
					return newFile;
				},
				prh -> WaferMerger.addPartLocations(prh, combinedPartCounts)
				);

		File copyFile = merged.second;
		StdfDataStore primaryDs = merged.first;

		// The info files take the MIR and WCR from the merged store's lot insertion, which is cast
		// to StdfLotInsertion.
		firstMir = ((StdfLotInsertion)primaryDs.getLotInsertion()).getMir();
		WCR wcr = ((StdfLotInsertion)primaryDs.getLotInsertion()).getWcr();

		writeInfoFile(copyFile, firstMir, primaryDs.getLotInsertion(), protCode, combinedPartCounts, wcr);
		writeShortInfoFile(copyFile, firstMir, protCode);

		// Originals are deleted only after the merge and both info files succeed. An exception
		// before this line leaves them in place.
		if(deleteOriginal){        			
			for(Pair<File, MIR> nextPair:files) {
				nextPair.first.delete();
			}
		}
	}
        
	private String getRevision(MIR mir) {
		return mir.getJob_rev();
	}

	private void writeShortInfoFile(File stdFile, MIR mir, String testType) throws IOException{
		// The short info file is "I_" plus the merged file's base name, written in the same
		// Complete folder.
		String infoFileName = "I_" + FileUtils.getBaseName(stdFile);
		File infoFile = new File(stdFile.getParentFile(), infoFileName);

		if(infoFile.exists()) {
			infoFile.delete();
		}
                
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(infoFile))){
			writeField(bw,"LOTID",mir.getLot_id());
			// The merged file sits in dir/Complete, so its grandparent is the input directory, cut
			// to at most four characters. "ABCDEF" gives "ABCD".
			String parentParent = stdFile.getParentFile().getParentFile().getName();
			parentParent = (parentParent.length()>4)?parentParent.substring(0, 4):parentParent;
			writeField(bw,"TESTMODE", parentParent);
			writeField(bw,"TESTTYPE",testType);
			writeField(bw,"TESTPROGRAM",getShortProgram(mir));
			writeField(bw,"REVISION",getRevision(mir));  
			writeField(bw,"GDR","Infofile_ENV,TestLocation,EXAMPLE_TW");
			writeField(bw,"GDR","Infofile_ENV,SourceLot,"+mir.getLot_id());
		}
	}
        
	private void writeInfoFile(File stdFile, MIR mir, LotInsertion li, String testType, Table<Short, Short, Counter> combinedPartCounts, WCR wcr) throws IOException{
		// The long info file uses the "T_I_" prefix and adds tester, wafer-configuration, yield
		// and touchdown fields.
		String infoFileName = "T_I_" + FileUtils.getBaseName(stdFile);
		File infoFile = new File(stdFile.getParentFile(), infoFileName);

		if(infoFile.exists()) {
			infoFile.delete();
		}
                
		BufferedWriter bw = new BufferedWriter(new FileWriter(infoFile));
                
		writeField(bw,"LOTID",mir.getLot_id());
		String parentParent = stdFile.getParentFile().getParentFile().getName();
		parentParent = (parentParent.length()>4)?parentParent.substring(0, 4):parentParent;
		writeField(bw,"TESTMODE", parentParent);
		writeField(bw,"TESTTYPE",testType);
		writeField(bw,"TESTPROGRAM",getShortProgram(mir));
		writeField(bw,"REVISION",getRevision(mir));            
		// A null temperature is written as an empty value.
		writeField(bw,"TEMPERATURE",mir.getTst_temp()==null?"":mir.getTst_temp());
		writeField(bw,"PROBER", "TSK_UF200");
		writeField(bw,"OPERATOR",mir.getOper_nam());
		writeField(bw,"DEVICE","");
		writeField(bw,"PROBECARD","");
                
		writeField(bw,"TESTERTYPE",mir.getTstr_typ());
		writeField(bw,"TESTER",mir.getNode_nam());
                
		writeField(bw,"WAFERLOTID",String.format("%s-%s",mir.getLot_id(), mir.getSblot_id()));
                
		// Without a WCR record, each wafer-configuration field is written empty.
		writeField(bw,"WCR-die_ht",wcr==null?"": Float.toString(wcr.getDie_ht()));
		writeField(bw,"WCR-die_wf",wcr==null?"": Float.toString(wcr.getDie_wid()));
		writeField(bw,"WCR-wf_flat",wcr==null?"": wcr.getWf_flat());
		writeField(bw,"WCR-pos_x",wcr==null?"": wcr.getPos_x());
		writeField(bw,"WCR-pos_y",wcr==null?"": wcr.getPos_y());              
                                
		// Good, failed and tested counts come from the merged lot insertion.
		TestedCounts testedPassed = li.getTestedCounts();
		long failed = testedPassed.getFailed();
		writeField(bw,"GoodDieQty",Long.toString(testedPassed.getGood()));
		writeField(bw,"FailDieQty",Long.toString(failed));
		writeField(bw,"TotalDieQty",Long.toString(testedPassed.getTested()));
                
		// TreeBasedTable iterates rows (x) and then columns (y) in ascending order. A location
		// where x or y is -1000 or lower becomes an ErrorCoordinate line. Any other location is
		// reported only if it was touched more than once, e.g. "TouchDownOver1: 5,7,2".
		for(Map.Entry<Short, Map<Short,Counter>> rowEntry : combinedPartCounts.rowMap().entrySet()) {
			for(Map.Entry<Short, Counter> partEntry : rowEntry.getValue().entrySet()) {
				Short x = rowEntry.getKey();
				Short y = partEntry.getKey();
        				
				if(x>-1000 && y>-1000) {
					if(partEntry.getValue().getCount() > 1) {
						bw.write(String.format("TouchDownOver1: %d,%d,%d", x,y,partEntry.getValue().getCount()));
						bw.newLine();
					}
				}
				else {
					bw.write(String.format("ErrorCoordinate: %d,%d", x,y));
					bw.newLine();
				}
			}
		}
                
		bw.close();
	}
        
	/**
	 * Each field is one "NAME: value" line. String.format writes a null value as "null".
	 */
	private void writeField(BufferedWriter bw, String fieldName, String fieldValue) throws IOException {
		bw.write(String.format("%s: %s", fieldName, fieldValue));
		bw.newLine();
	}
        
	/**
	 * The name is cut at its first dot, so "PROG.v2.tst" becomes "PROG", and a name without dots
	 * is returned whole.
	 */
	private String getShortProgram(MIR mir) {
		String shortProgName = mir.getJob_nam();
                
		if(shortProgName.contains(".")) {
			shortProgName = shortProgName.substring(0,shortProgName.indexOf("."));
		}
		return shortProgName;
	}
        
	public static void main(String args[]){

		// The input folder is the only argument, and the process exits with status 0 in both
		// branches.
		if(args.length == 0){
			System.err.println("Usage: StdfBatchModifier <input folder>");
		}
		else{
			StdfBatchModifier sbm = new StdfBatchModifier(args[0]);
			sbm.changeFilesInDir();
		}
		System.exit(0);
	}
}
