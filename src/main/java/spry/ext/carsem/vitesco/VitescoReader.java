/*
 * Processes MES files arriving in a watched directory and builds one output zip for each substrate
 * whose device codes are found. Each MES line names a lot, one or more substrate ids and a
 * manufacturing number. XML files whose names contain a substrate id supply the PO number and the
 * set of DMC codes. Zip archives in the FSP directory are then scanned for pipe-delimited lines
 * carrying those codes, which are rewritten into the output zip. Inputs are moved to the success
 * or fail directory, and a per-MES log is saved as a database record and optionally e-mailed. The
 * logWriter and outRecord fields are only meaningful while the synchronized readNewMesFile is
 * running, because log and readFspFiles write into them.
 */
package spry.ext.carsem.vitesco;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import spry.stdf.converter.StdfMonitor;
import spry.util.Counter;

/**
 * The directory fields are assigned directly by main before run is called, and run stops without
 * processing if any of them is not an existing directory.
 */
public class VitescoReader {	
	
	private static final String version = "1.11";

	/**
	 * Holds the archives searched for DMC lines; it is listed again for every lot.
	 */
	private File fspDir;
	private File mesDir;
	/**
	 * Files here are chosen by a substring match of their file name against each substrate id.
	 */
	private File xmlDir;
	private File outputDir;
	private File successDir;
	private File failDir;
	private File ftpConfigFile;
	private File emailConfigFile;
	/**
	 * Passed to VitescoSaver.init only when supplied on the command line.
	 */
	private String dbString;
	
	/**
	 * Stays null unless the e-mail config file exists and parses; when it is set, every MES log is
	 * mailed.
	 */
	private EmailConfig email = null;
	//log of the MES file being read, e-mailed when done, and its row of the database log
	private BufferedWriter logWriter = null;
	private OutputRecord outRecord = null;
	
	//number of entries a complete output zip must contain
	private int requiredFilesPerZip = 1501;

	
	/**
	 * Arguments 0 to 6 are required. The DB string, the e-mail config and the files-per-zip count
	 * are optional and positional, so the e-mail config can only be given together with a DB
	 * string.
	 */
	public static void main(String args[]) {
		if (args.length < 7) {
			System.err.println("Vitesco <FSP dir> <MES dir> <XML dir> <output dir> <good dir> <fail dir> <ftp config file> <DB String> <Email config file> [Files per zip]");
			System.exit(1);
		}
		System.err.println("Running VitescoReader " + version);		
		VitescoReader reader = new VitescoReader();
		reader.fspDir = new File(args[0]);
		reader.mesDir = new File(args[1]);
		reader.xmlDir = new File(args[2]);
		reader.outputDir = new File(args[3]);
		reader.successDir = new File(args[4]);
		reader.failDir = new File(args[5]);
		reader.ftpConfigFile = new File(args[6]);
		if (args.length > 7) reader.dbString = args[7];
		if (args.length > 8) reader.emailConfigFile = new File(args[8]);
		if (args.length > 9) {
			try {
				// For example, "1500" makes 1500 entries the required zip size, while "abc" is
				// reported and leaves the default of 1501.
				int newVal = Integer.parseInt(args[9]);
				reader.requiredFilesPerZip = newVal;
			} catch (NumberFormatException nfe) {
				System.err.println("Could not parse new files per zip value from "+args[9]);
			}
		}
		reader.run();
		// Reached once run returns, either after a failed directory check or when the monitor
		// stops.
		System.exit(0);
	}

	/**
	 * Returns false after printing the reason when the path is missing or is a plain file.
	 */
	public boolean validateDir(File f) {
		if (!f.exists()) {
			System.err.println(f.getAbsolutePath()+" does not exist");
			return false;
		}
		if (!f.isDirectory()) {
			System.err.println(f.getAbsolutePath()+" is not a directory");
			return false;
		}
		return true;
	}
	
	public void run() {
		// The checks short-circuit, so only the first bad directory is reported.
		if (!validateDir(xmlDir) || !validateDir(mesDir) || 
			!validateDir(fspDir) || !validateDir(outputDir) || 
			!validateDir(successDir) || !validateDir(failDir))
			return;
		// A missing FTP config is only reported; processing goes on.
		if (!ftpConfigFile.exists()) {
			System.err.println("FTP config file "+ftpConfigFile.getAbsolutePath()+" does not exist");
		}
		// The config is JSON mapped onto EmailConfig by Gson. A read error is printed and leaves
		// email null, so no mail is sent.
		if (emailConfigFile != null && emailConfigFile.exists()) {
			try {
				String data = Files.asCharSource(emailConfigFile,Charsets.UTF_8).read();
				Gson gson = new Gson();
				email = gson.fromJson(data,EmailConfig.class);
			} catch (IOException io) {
				io.printStackTrace();
			}
		} else if (emailConfigFile != null) {
			System.err.println("Email config file "+emailConfigFile.getAbsolutePath()+" does not exist");
		}
		if (dbString != null)
			VitescoSaver.getInstance().init(dbString);
			
		// Files already present are handled first, then the monitor passes each new arrival to the
		// same synchronized method.
		for (File f : mesDir.listFiles())
			readNewMesFile(f.toPath());
		StdfMonitor monitor = new StdfMonitor(mesDir.toPath(),null,this::readNewMesFile,null);
		monitor.run();
	}
	
	/**
	 * Builds the FTP task reflectively with the config path and invokes the public method named
	 * execute with a single null argument. If several methods share that name, the last one found
	 * is used. Any throwable is printed and swallowed, so a missing library never stops MES
	 * processing.
	 */
	public void sendFiles() {
		//ftp via the optional FileTask library, loaded by reflection
		String ft = "net.sprysoftware.filetask.FileTask";
		try {
			Class<?> cl = Class.forName(ft);
			Constructor<?> cons = cl.getConstructor(String.class);
			Object fileTask = cons.newInstance(ftpConfigFile.getAbsolutePath());
			Method[] methods = cl.getMethods();
			Method execute = null;
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals("execute")) {
					execute = methods[i];
				}
			}
			Object[] args = new Object[1];
			args[0] = null;
			execute.invoke(fileTask, args);				
		}  catch (Throwable e) {
			System.err.println("ftp is not available");
			e.printStackTrace();
		}
	}
	
	/**
	 * Streams the XML with StAX. A SubstrateMap element selects which lot receives the following
	 * PoNo and Id data, and readFspFiles runs only for the lot selected by the last SubstrateMap.
	 * Returns false on a parse or IO error, or when no substrate matched.
	 */
	private boolean readXmlFile(File xml, List<LotSubstrate> lots) {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Prevents the parser from resolving external entities while reading.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		System.out.println("read "+xml.getName());
		boolean success = true;
		LotSubstrate matchedLot = null;
		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(xml))) {
			XMLEventReader reader = factory.createXMLEventReader(is);
			boolean readingDeviceIds = false;
			Device currentDevice = null;
			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				switch (event.getEventType()) {
					case XMLStreamConstants.START_ELEMENT:
						String sValue = event.asStartElement().getName().getLocalPart();
						switch (sValue) {
							case "LotId":
								String lotId = getAtt(event.asStartElement().getAttributes(), "LotNumber");
								// The lot id is checked only against the first lot, and a mismatch
								// is logged without stopping the parse.
								if (!lotId.equals(lots.get(0).lotId)) {
									System.err.format("Found unexpected lotid %s in xml %s for lots %s\n",lotId, xml.getName(),lots.get(0).lotId);
									log("Found unexpected lotid "+lotId+" in xml "+xml.getName());
								}
								break;
							case "SubstrateMap":
								String substrateId = getAtt(event.asStartElement().getAttributes(), "SubstrateId");
								// Trimming lets a padded attribute still equal the substrate id
								// from the MES file; a missing attribute matches no lot.
								if (substrateId != null)
									substrateId = substrateId.trim();
								String fSubstrate = substrateId;
								matchedLot = lots.stream().filter(l -> l.substrateId.equals(fSubstrate)).findAny().orElse(null);
								// Clearing the device keeps text after a new SubstrateMap from
								// being attached to a device of the previous one.
								currentDevice = null;
								break;
							case "PoNo":
								if (matchedLot != null)
									matchedLot.po = getAtt(event.asStartElement().getAttributes(), "PoNumber");
								break;
							case "DeviceIdMap":
								readingDeviceIds = true;
								break;
							case "Id":
								// addDevice returns null when X or Y is missing, and the text that
								// follows is then ignored.
								if (readingDeviceIds && matchedLot != null)
									currentDevice = addDevice(event.asStartElement().getAttributes(), matchedLot);
								break;
						}						
						break;
					// Whitespace between elements trims to empty and is skipped, so only real text
					// inside DeviceIdMap becomes a DMC.
					case XMLStreamConstants.CHARACTERS:
						if (readingDeviceIds) {
							String value = event.asCharacters().getData();
							if (currentDevice != null) {								
								value = value.trim();
								if (!value.isEmpty()) {
									currentDevice.dmc = value;
									// For example, the DMC "ABC123*0001" yields the DLP number
									// "ABC123".
									if (matchedLot.dlpNum == null && value.indexOf("*") >= 0) {
										//take the DLP number from the first DMC seen
										matchedLot.dlpNum = value.substring(0, value.indexOf("*"));
									}
									// The set collapses duplicate codes, and readOneFsp removes
									// each code once it is found.
									matchedLot.dmcDevices.add(value);
								}
							}
						}	
						break;
					case XMLStreamConstants.END_ELEMENT:
						String eValue = event.asEndElement().getName().getLocalPart();
						if (eValue.equals("DeviceIdMap"))
							readingDeviceIds = false;
						break;
					default:
						break;
				}
			}			
		} catch (XMLStreamException xse) {
			xse.printStackTrace();
			return false;
		} catch (IOException io) {
			io.printStackTrace();
			return false;
		}
		//match the xml with fsp files found in the directory
		if (matchedLot != null) {
			try {
				success = readFspFiles(matchedLot);
			} catch (IOException io) {
				io.printStackTrace();
			}
		} else {
			System.err.println("Did not match lot substrate in "+xml+" for null matched lot");
			log("Did not match lot substrate in "+xml.getName());
			success = false;
		}

		return success;
	}
	
	/**
	 * Consumes the iterator and returns the value of the first attribute whose name equals target,
	 * or null if there is none.
	 */
	private String getAtt(Iterator<Attribute> attIter, String target) {
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			if (nv.getName().toString().equals(target)) {
				return nv.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Builds a Device only when both X and Y attributes are present; if either repeats, the last
	 * value wins.
	 */
	private Device addDevice(Iterator<Attribute> attIter, LotSubstrate lot) {
		String x = null;
		String y = null;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			if (nv.getName().toString().equals("Y")) {
				y = nv.getValue();
			} else if (nv.getName().toString().equals("X")) {
				x = nv.getValue();
			}
		}
		if (x != null && y != null) {
			Device device = new Device(x,y);
			return device;
		}
		return null;
	}
	
	/**
	 * Carries the DMC text that the parser reads after the device's Id element.
	 */
	private static class Device {
		String dmc;
		
		public Device(String x, String y) { }
	}
	
	/**
	 * One instance per substrate id on a MES line. The MES file fills lotId, substrateId, mfgNum
	 * and altSite; the XML fills po and dmcDevices; and dmcDevices shrinks as FSP lines match.
	 */
	private static class LotSubstrate {
		private Set<String> dmcDevices = new HashSet<String>();
		private String lotId = null;
		private String po = null;
		private String substrateId = null;
		private String mfgNum = null;
		private String dlpNum = null;
		private String altSite = null;
	}
	
	/**
	 * Newest modification time sorts first, with names ascending on a tie so that a TreeSet keeps
	 * distinct files that share a timestamp. For example, files modified at 200 and at 100 sort as
	 * 200 first.
	 */
	private Comparator<File> reverseDate = (f1,f2) -> {
		if (f1.lastModified() > f2.lastModified())
			return -1;
		else if (f1.lastModified() < f2.lastModified())
			return 1;
		return f1.getName().compareTo(f2.getName());
	};
	
	/**
	 * Gathers matching XML files for all substrates into one set, so a file matching several
	 * substrates is read only once, newest first. Each file is parsed against the whole lot list
	 * and then moved to success or fail. A failed move returns false at once and leaves the
	 * remaining files unread. If nothing matches, the result is still true.
	 */
	private boolean readLotXmlFiles(List<LotSubstrate> lots) {
		if (lots.isEmpty())
			return true;
		boolean success = true;
		Set<File> matchedFiles = new TreeSet<File>(reverseDate);
		for (LotSubstrate ls : lots) {
			// The match is a substring test, so substrate "S1" also matches "S10.xml".
			File[] matchedXML = xmlDir.listFiles(f1 -> f1.getName().contains(ls.substrateId));
			for (File f : matchedXML) {
				System.out.format("matched %s for %s\n", f.getAbsolutePath(),ls.substrateId);
				log("matched "+f.getName()+" for "+ls.substrateId);
				matchedFiles.add(f);
			}
		}
		if (matchedFiles.isEmpty()) {
			System.err.println("Did not find any matching files in "+xmlDir.getAbsolutePath());
			log("Did not find any matching files in "+xmlDir.getAbsolutePath());
		} else {
			System.out.println("matched files has length "+matchedFiles.size());
		}
		boolean allSuccess = true;
		for (File f : matchedFiles) {
			success = readXmlFile(f, lots);
			File destDir = success ? successDir : failDir;
			if (!success)
				allSuccess = false;
			try {
				Files.move(f, new File(destDir,f.getName()));
			} catch (IOException io) {
				io.printStackTrace();
				return false;
			}
		}
			
		return allSuccess;
	}
	
	/**
	 * Each call rebuilds the lot list, the log writer and the output record. The method is
	 * synchronized because the initial scan and monitor callbacks share those fields.
	 */
	synchronized private void readNewMesFile(Path mesPath) {
		List<LotSubstrate> lotSubstrates = new ArrayList<LotSubstrate>();
		File mesFile = mesPath.toFile();
		// A path reported by the monitor may already have been moved, in which case the call does
		// nothing.
		if (!mesFile.exists())
			return;
		File logFile = null;
		try {
			logFile = File.createTempFile(mesFile.getName(), ".log");
			logWriter = new BufferedWriter(new FileWriter(logFile));
		} catch (IOException io) {
			io.printStackTrace();
		}
		outRecord = new OutputRecord();
		outRecord.mesFile = mesFile.getName();
		boolean success = false;
		log("Read MES file "+mesFile.getAbsolutePath());
		try (BufferedReader reader = new BufferedReader(new FileReader(mesPath.toFile()))) {
			while (reader.ready()) {
				String line = reader.readLine();
				// Skips blank lines and the header line starting with "MES". Field 1 is ignored
				// and field 2 may list several substrates joined by "&". For example,
				// "L1,x,S1&S2,M9,siteA" yields two lots, S1 and S2, both with lot L1,
				// manufacturing number M9 and alt site siteA. Lines with fewer than four fields
				// are dropped.
				if (line != null && !line.isEmpty() && !line.startsWith("MES")) {
					line = line.trim();
					System.out.println(line);
					log(line);
					String[] fields = line.split(",");
					if (fields.length >= 4) {
						String altPath = null;
						if (fields.length >= 5)
							altPath = fields[4];
						String[] testParts = fields[2].split("&");
						for (int i = 0; i < testParts.length; i++) {
							LotSubstrate lot = new LotSubstrate();
							lot.lotId = fields[0];
							lot.substrateId = testParts[i];
							lot.mfgNum = fields[3];
							lot.altSite = altPath;
							lotSubstrates.add(lot);
							System.out.format("Read from %s with value %s\n",mesPath,lot.substrateId);
						}
					}
				}
			}
		} catch (IOException io) {
			// Lots parsed before the read error are still processed by the next step.
			io.printStackTrace();
			try {
				Files.move(mesPath.toFile(), new File(failDir,mesPath.toFile().getName()));
			} catch (IOException io2) {
				io2.printStackTrace();
			}
		}
		try {
			// The MES file's destination follows the overall XML result. sendFiles runs only if
			// the move did not throw.
			success = readLotXmlFiles(lotSubstrates);
			File output = success ? successDir : failDir;
			Files.move(mesPath.toFile(), new File(output,mesPath.toFile().getName()));
			sendFiles();
		} catch (IOException io) {
			io.printStackTrace();
		}
		log(success ? "Success" : "Failed");
		outRecord.successful = success;
		// Stored as a java.sql.Date and saved for every MES file, whether it succeeded or failed.
		outRecord.createDate = new Date(System.currentTimeMillis());
		VitescoSaver.getInstance().saveMesFile(outRecord);
		// The writer must be closed before mailing so that buffered lines reach the file. Nulling
		// it afterwards turns log into a no-op until the next MES file.
		try {
			if (logWriter != null)
				logWriter.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
		logWriter = null;
		if (email != null)
			email.sendMail(mesFile.getName()+" log", logFile);
	}

	/**
	 * Silently skips when no MES file is being processed; write errors are printed, not thrown.
	 */
	private void log(String message) {
		if (logWriter == null)
			return;
		try {
			logWriter.write(message);
			logWriter.newLine();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}
	
	/**
	 * Writes matching lines from every FSP archive into one temporary zip for this lot, then
	 * validates and renames it. Returns true only when every DMC collected from the XML was found.
	 * If no PoNo was read, po is null and the name becomes for example "M9-null.zip".
	 */
	private boolean readFspFiles(LotSubstrate lot) throws IOException {
		//for each file in the fsp dir
		//unzip, read the header, read each line as FP
		//if part id = a lot device, then write to the zip output
		//move used fsp files to the success dir, unreadable ones to the fail dir
		File[] lotFiles = fspDir.listFiles();
		// Archives are taken newest first, so the first copy of a repeated entry usually comes
		// from the latest archive.
		Arrays.sort(lotFiles, reverseDate);
		String outName = String.format("%s-%s.zip", lot.mfgNum, lot.po);
		String outNameTmp = "tmp"+outName;
		File lotOutDir = outputDir;

		// The alt site becomes a subdirectory of the output directory. isWithin rejects values
		// such as "../x", a plain file at that path is deleted, and the directory is created.
		if (lot.altSite != null && !lot.altSite.isEmpty()) {
			lotOutDir = new File(lotOutDir,lot.altSite);
			if (!isWithin(outputDir, lotOutDir)) {
				System.err.println("Output site "+lot.altSite+" is not within "+outputDir.getAbsolutePath());
				return false;
			}
			if (lotOutDir.exists() && !lotOutDir.isDirectory())
				lotOutDir.delete();
			if (!lotOutDir.exists())
				lotOutDir.mkdir();
		}

		File outF = new File(lotOutDir,outNameTmp);
		// The manufacturing number and PO come from input data and may contain path separators, so
		// the final file is checked as well.
		if (!isWithin(lotOutDir, outF)) {
			System.err.println("Output name "+outNameTmp+" is not within "+lotOutDir.getAbsolutePath());
			return false;
		}
		
		//remove any leftover temporary zip from an earlier run
		if (outF.exists())
			outF.delete();
		
		String headerName = null;
		boolean usedAny = false;
		// Counts archive entries that contributed at least one matching line.
		outRecord.quantity = 0;
		try (FileOutputStream fos = new FileOutputStream(outF)) {
			ZipOutputStream zipOut = new ZipOutputStream(fos);
			//iterate over each fsp file and process each _ET entry
			Map<String,FileTime> foundEntries = new TreeMap<String,FileTime>();
			for (File fspFile : lotFiles) {
				System.out.println("Read "+fspFile.getName());
				ZipFile zip;
				try {
					zip = new ZipFile(fspFile);
				} catch (IOException badZip) {
					badZip.printStackTrace();
					// An archive that cannot be opened goes to the fail directory and is not
					// considered again.
					Files.move(fspFile, new File(failDir,fspFile.getName()));
					continue;
				}
				boolean usedFiles = false;
				Set<String> unusedEntries = new TreeSet<String>();
				try {
					Enumeration<? extends ZipEntry> entries = zip.entries();
					while (entries.hasMoreElements()) {
						ZipEntry nextEntry = entries.nextElement();
						// Only the first header entry across all archives is processed; later
						// headers are skipped entirely.
						if (nextEntry.getName().contains("header")) {
							if (headerName == null)
								headerName = nextEntry.getName();
							else
								continue;
						}						
						boolean fileHasLotDmc = false;
						boolean skipAndMark = false;
						boolean replaceZipEntry = false;
						//for etp data, keep only the most recent values based on last modified time
						//if the etp cannot be opened, still remove the fsp file from the input dir
						String shortName = getShortName(nextEntry.getName());
						// For example, if "d1/e1" dated 200 was used and a later archive has
						// "d2/e1" dated 100, it is skipped but its archive counts as used. Dated
						// 300, it is read again with replaceZipEntry set.
						if (foundEntries.containsKey(shortName)) {
							if (foundEntries.get(shortName).compareTo(nextEntry.getLastModifiedTime()) >= 0) {
								//a newer or equal entry was already used, skip this one but mark the file as used
								skipAndMark = true;
								System.out.format("already found %s first %d second %d\n", shortName,foundEntries.get(shortName).toMillis(),nextEntry.getLastModifiedTime().toMillis());
								usedFiles = true;
								usedAny = true;
							} else {
								replaceZipEntry = true;
							}
						}
						if (!skipAndMark)
							fileHasLotDmc = readOneFsp(nextEntry, zip.getInputStream(nextEntry), lot, zipOut, replaceZipEntry);
						if (fileHasLotDmc) {
							usedFiles = true;
							usedAny = true;
							// The time is recorded only on a match, so an entry without lot DMCs
							// does not block a later same-named entry.
							foundEntries.put(shortName, nextEntry.getLastModifiedTime());
							outRecord.quantity++;
						} else {
							if (skipAndMark) {
								usedFiles = true;
								usedAny = true;
							} else {
								// Unused entries are kept so they can be copied into a residual
								// archive.
								unusedEntries.add(nextEntry.getName());
							}
						}
					}
				} catch (IOException io2) {
					io2.printStackTrace();
					// After this move fspFile no longer exists, so the success move below is
					// skipped.
					Files.move(fspFile, new File(failDir,fspFile.getName()));
				} 
				zip.close();
				// An archive with any used entry moves to success, after its unused entries are
				// copied into a residual zip left in the FSP directory for later runs. Archives
				// with nothing used stay where they are.
				if (usedFiles && fspFile.exists()) {
					if (!unusedEntries.isEmpty()) {
						copyResidualFiles(fspFile, unusedEntries);	
					}
					Files.move(fspFile, new File(successDir,fspFile.getName()));
				}				
			}
			zipOut.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
		if (usedAny) {
			File output = new File(lotOutDir,outName);
			System.out.println("output is "+output.getName());
			File zip = validateAndMoveZip(outF);
			outRecord.generatedFile = zip.getName();
			log("output is "+zip.getAbsolutePath()+" with "+outRecord.quantity+" matching ET files");
		} else {
			System.out.println("No usable inputs found in current ET files");
			log("No usable inputs found in current ET files");
			outF.delete();
		}
		// Leftover codes are those that readOneFsp never removed, meaning they were not found in
		// any archive.
		if (lot.dmcDevices.isEmpty())
			return true;
		System.out.format("Failed to find %d DMC entries in FSP files",lot.dmcDevices.size());
		System.out.println(lot.dmcDevices.stream().collect(Collectors.joining(",")));
		log("Failed to find "+lot.dmcDevices.size()+" DMC entries in FSP files: "+lot.dmcDevices.stream().collect(Collectors.joining(",")));
		return false;
	}
	
	/**
	 * Counts the entries; the count must equal requiredFilesPerZip exactly, otherwise the zip goes
	 * to the fail directory. The first three characters "tmp" are dropped, so "tmpM9-P1.zip"
	 * becomes "M9-P1.zip". Any existing file with that name is deleted first, and the target File
	 * is returned even if the move fails.
	 */
	private File validateAndMoveZip(File outF) {
		boolean passed = true;
		try {
			ZipFile zf = new ZipFile(outF);
			try {
				Enumeration<? extends ZipEntry> zipEntries = zf.entries();
				Counter count = new Counter();
				while (zipEntries.hasMoreElements()) {
					zipEntries.nextElement();
					count.increment();
				}
				if ((int)count.getCount() != requiredFilesPerZip)
					passed = false;
			} finally {
				if (zf != null)
					zf.close();
			}
		} catch (IOException io) {
			io.printStackTrace();
		}
		File destDir = passed ? outF.getParentFile() : failDir;
		//if the file already exists at the destination, remove it first
		//the final zip drops the tmp prefix
		String name = outF.getName();
		if (name.startsWith("tmp"))
			name = name.substring(3);
		File destFile = new File(destDir,name);
		if (destFile.exists())
			destFile.delete();
		try {
			Files.move(outF, destFile);
		} catch (IOException io) {
			io.printStackTrace();
		}
		return destFile;
	}
	
	/**
	 * For example, "a.zip" becomes "aresidual.zip" in the same directory. It holds the header
	 * entries plus the listed entries under their full names, copied line by line.
	 */
	private void copyResidualFiles(File fspFile, Set<String> unusedFiles) throws IOException {
		File residual = new File(fspFile.getParentFile(), fspFile.getName().replace(".zip", "residual.zip"));
		System.out.println("copy "+unusedFiles.size()+" from "+fspFile.getName()+" to "+residual.getName());
		if (residual.exists())
			residual.delete();
		try (FileOutputStream fos = new FileOutputStream(residual)) {
			ZipOutputStream zipOut = new ZipOutputStream(fos);
			try {
				ZipFile zip = new ZipFile(fspFile);
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry nextEntry = entries.nextElement();
					if (nextEntry.getName().contains("header") || unusedFiles.contains(nextEntry.getName())) {
						ZipEntry newZ = new ZipEntry(nextEntry.getName());
						zipOut.putNextEntry(newZ);
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(nextEntry)))) {
							String separator = "";
							while (reader.ready()) {
								String line = reader.readLine();
								if (line == null)
									break;
								// The separator goes before every line after the first, so the
								// copy has no trailing line break.
								zipOut.write((separator + line).getBytes());
								separator = System.lineSeparator();
							}
						}
					}
				}
				zip.close();
			} finally {
				if (zipOut != null)
					zipOut.close();
			}
		}
	}
	
	/**
	 * A header entry is copied whole under its short name. A data line with at least four pipe
	 * fields whose field 2 is in the lot's DMC set has that code removed, so each code matches
	 * only once across all archives. Its field 3 is replaced by the manufacturing number and a
	 * trailing pipe is added. For example, "a|b|D1|u" with D1 pending and number M9 becomes
	 * "a|b|D1|M9|". Returns true only for data lines.
	 */
	private boolean readOneFsp(ZipEntry input, InputStream is, LotSubstrate lot, ZipOutputStream zipOut, boolean replaceZipEntry) throws IOException {
		boolean matched = false;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			ZipEntry newZ = null;
			boolean header = input.getName().contains("header");
			while (reader.ready()) {
				String line = reader.readLine();
				//the line is presumably delimited by |
				//the 3rd field is the dmc value
				//the 4th value is the unique name of the eft fsp file
				//replace this 4th shorter value with the mfg number needed for the output name
				if (line == null)
					break;
				if (header) {
					//all header output starts at same level
					if (newZ == null) {
						newZ = addZipEntry(getShortName(input.getName()), zipOut);
					} else
						zipOut.write(System.lineSeparator().getBytes());
					zipOut.write(line.getBytes());
				} else {
					// split drops trailing empty strings, so "a|b|D1|u|" still gives four fields.
					String[] fields = line.split("\\|");
					if (fields.length >= 4) {
						String dmc = fields[2];
						if (lot.dmcDevices.remove(dmc)) {
							fields[3] = lot.mfgNum;
							String outStr = Arrays.stream(fields).collect(Collectors.joining("|"));
							//terminate the line with a trailing |
							outStr = outStr+"|";
							
							//have to do this after the field processing above, so we're not replacing empty entries
							//opportunistically create a new output file if one is not already made											
							if (newZ == null) {
								// The entry is created lazily so that archives with no matches add
								// no empty entries. A replacement keeps the full path because
								// ZipOutputStream rejects a second entry with a name already
								// written.
								newZ = addZipEntry(replaceZipEntry ? input.getName() : getShortName(input.getName()), zipOut);
							} else
								zipOut.write(System.lineSeparator().getBytes());
							zipOut.write(outStr.getBytes());
							matched = true;
						}
					}
				}
			}
		} 
		return matched;
	}
	
	/**
	 * Later writes to zipOut go into this entry until the next putNextEntry.
	 */
	private ZipEntry addZipEntry(String inputName, ZipOutputStream zipOut) throws IOException {
		ZipEntry newZ = new ZipEntry(inputName);
		zipOut.putNextEntry(newZ);
		return newZ;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
	 * elements, so "/out2" is not within "/out".
	 */
	private boolean isWithin(File base, File f) throws IOException {
		return f.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}
	
	/**
	 * Returns the part after the last "/", so "a/b/c.txt" gives "c.txt"; a name without "/" is
	 * returned unchanged.
	 */
	private String getShortName(String inputName) {
		return inputName.indexOf("/") > -1 ? inputName.substring(inputName.lastIndexOf("/")+1) : inputName;
	}
	

}
