/*
 * Groups STDF test files by lot and then by sub-lot or wafer, keeping each file with the MIR
 * record read from it. getLotSubLotFileLists is the entry point: it scans every non-directory file
 * and returns a map sorted by lot, whose inner maps are sorted by sub-lot and hold lists in scan
 * order. For each input stream, a reader that decodes only MIR and WIR records feeds a summarizer,
 * and the summarizer supplies the lot, MIR and sub-lot label. Lot and wafer parsed from the file
 * name take precedence over those values.
 */
package spry.ext.etrendtech;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.SimpleStdfUser;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.WIR;
import spry.stdf.StdfSummarizer;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class LotSubLotFileList {

	Map<String,Map<String,List<Pair<File,MIR>>>> list;

	public static Map<String,Map<String,List<Pair<File,MIR>>>> getLotSubLotFileLists (File[] files) {
		LotSubLotFileList instance = new LotSubLotFileList();
		instance.scanFiles(files);
		return instance.list;
	}

	/**
	 * An IOException or TooManyErrorsException in one file is reported, and scanning moves on to
	 * the next file.
	 */
	private void scanFiles(File[] files) {
		list = new TreeMap<String,Map<String,List<Pair<File,MIR>>>>();
		for(File f:files) {
			try {
				if (!f.isDirectory())
					scanOneFile(f);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (TooManyErrorsException tme) {
				System.err.format("Too many errors in %s\n", f.getAbsolutePath());
			}
		}
	}

	private void log (String msg) {
	}

	private void scanOneFile(File f) throws IOException, TooManyErrorsException {
		log("Scan " + f.getName());
		StdfReader reader = new StdfReader();
		reader.setUser(new MirOnlyUser());
		StdfSummarizer summarizer = new StdfSummarizer(null, false);
		reader.addRecordUser(summarizer);
		DataFileIterator iter = new DataFileIterator(new DataFile(f));

		// The file name, not the stream, sets the lot and wafer keys, and each stream is stored
		// against the outer file f.
		while (iter.hasNext()) {
			Pair<DataFile, InputStream> nextDF = iter.next();
			try {
				reader.readFile(nextDF.second(), nextDF.first());

				// Example: "#ABC-5_x.stdf" splits to "#ABC-5" and then to "#ABC" and "5". The
				// leading '#' is removed, giving lot "ABC", and because 5 is below 13 the wafer
				// becomes "18". A name without '#', such as "ABC-5_x", gives lot "ABC" and wafer
				// "5" with no shift.
				String[] fileNameParts = f.getName().split("_");
				String lotStr = "", waferStr = "";
				if (fileNameParts.length >= 2) {
					String lotSubLotStr = fileNameParts[0];
					String[] lotSplit = lotSubLotStr.split("-");
					if (lotSplit.length == 2) {
						lotStr = lotSplit[0];
						waferStr = lotSplit[1];
						if (lotStr.startsWith("#")) {
							lotStr = lotStr.substring(1);
							try {
								int waferInt = Integer.parseInt(waferStr);
								if (waferInt < 13) {
									waferInt += 13;
									waferStr = Integer.toString(waferInt);
								}
							} catch (NumberFormatException nfe) { }  // we get here if wafer id is formatted oddly					
						}
					}
				}

				StdfLotInsertion li = summarizer.getLotInsertion();
				// A missing lot id ends the scan of the whole file, including streams not yet
				// read, while a null MIR lot id below only skips the current stream.
				if (li.getLot() == null) {
					System.err.format("Did not read lotid in %s\n",f.getAbsolutePath());
					return; // something is wrong			
				}

				MIR mir = li.getMir();
				if (lotStr.isEmpty())
					lotStr = mir.getLot_id();			
				if (lotStr == null) {
					System.err.println(f.getName() + " has a null lotid");
					continue;
				}

				Map<String,List<Pair<File,MIR>>> filesForLot = list.get(lotStr);
				if (filesForLot == null) {
					filesForLot = new TreeMap<String,List<Pair<File,MIR>>>();
					list.put(lotStr, filesForLot);
				}

				if (waferStr.isEmpty())
					addSubLotEntryIfNeeded(filesForLot, li.getSubLotLabel(), f, mir);
				else
					addSubLotEntryIfNeeded(filesForLot, waferStr, f, mir);
			} catch (InvalidKeyException ik) {
				ik.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				// Closes each stream whatever happens in the try block, including the early
				// return.
				nextDF.second().close();			
			}
		}
	}
	private void addSubLotEntryIfNeeded(Map<String, List<Pair<File, MIR>>> filesForLot, String wafer, File f, MIR mir) {
		List<Pair<File, MIR>> files = filesForLot.get(wafer);
		if (files == null) {
			files = new ArrayList<Pair<File, MIR>>();
			filesForLot.put(wafer, files);
		}
		files.add(new Pair<File, MIR>(f, mir));
	}

	/**
	 * STDF record type 1 with subtype 10 is the MIR and type 2 with subtype 10 is the WIR. Every
	 * other record gets null, so it is not decoded here.
	 */
	private static class MirOnlyUser extends SimpleStdfUser {
		@Override
		public DataRecord processRecord(int length, short type, short subType, ByteBuffer buffer, long fileOffset) {
			DataRecord record = null;

			if (type == 1 && subType == 10) { // looking for a MIR or WIR
				record = new MIR();
				record.readRecord(buffer);
			} else if (type == 2 && subType == 10) {
				record = new WIR();
				record.readRecord(buffer);
			}

			return record;
		}
	}

}
