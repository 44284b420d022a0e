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
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import spry.stdf.converter.StdfMonitor;
import spry.util.Counter;

/**
 * Read the MES files, match them with the XML substrate maps and collect the matching
 * DMC lines from the FSP zip files into an output zip.
 */
public class VitescoReader {
	private static final String version="1.11";
	private File fspDir;
	private File mesDir;
	private File xmlDir;

	private File outputDir;
	private File successDir;
	private File failDir;

	private File ftpConfigFile;
	private File emailConfigFile; 
	private String dbString;
	
	private EmailConfig email=null;
	private int requiredFilesPerZip=1501;

	public static void main(String[] args) {
		if (args.length < 7) {
			System.err.println("Vitesco <FSP dir> <MES dir> <XML dir> <output dir> <good dir> <fail dir> <ftp config file> <DB String> <Email config file> [Files per zip]");
			System.exit(1);
		}

		System.err.println("Running VitescoReader " + version);
		VitescoReader reader = new VitescoReader();

		// Input directories
		reader.fspDir = new File(args[0]);
		reader.mesDir = new File(args[1]);
		reader.xmlDir = new File(args[2]);

		// Output directories
		reader.outputDir = new File(args[3]);
		reader.successDir = new File(args[4]);
		reader.failDir = new File(args[5]);
		// File name of the ftp config
		reader.ftpConfigFile = new File(args[6]);

		if (args.length > 7) {
		    reader.dbString=args[7];
		}
		
		if (args.length > 8) {
		    reader.emailConfigFile=new File(args[8]);
		}
		
		if (args.length > 9) {
		    try {
			reader.requiredFilesPerZip=Integer.parseInt(args[9]);
		    }
		    catch (NumberFormatException nfe) {
			System.err.println("Could not parse new files per zip value from "+ args[9]);
		    }
		}
		reader.run();
		System.exit(0);
	}


	/**
	 * Make sure a directory exists and is a directory
	 */
	public boolean validateDir(File dir) {
		if (!dir.exists()) {
			System.err.println(dir.getAbsolutePath() + " does not exist");
			return false;
		}
		if (!dir.isDirectory()) {
			System.err.println(dir.getAbsolutePath() + " is not a directory");
			return false;
		}
		return true;
	}


	/**
	 * Validate the directories, load the configs, process the existing MES files
	 * and then watch for new ones
	 */
	public void run() {
		if (validateDir(xmlDir) && validateDir(mesDir) && validateDir(fspDir)
				&& validateDir(outputDir) && validateDir(successDir)
				&& validateDir(failDir)) {
			// A missing FTP config only warns. sendFiles checks it again on every MES file.
			if (!ftpConfigFile.exists()) {
				System.err.println("FTP config file "+ ftpConfigFile.getAbsolutePath()+" does not exist");
			}
			if (emailConfigFile != null && emailConfigFile.exists()) {
				
				try {
				    String data = com.google.common.io.Files.asCharSource(emailConfigFile, Charsets.UTF_8).read();
				    Gson  gson = new Gson();
				    // If reading fails, email stays null and no log mails are sent.
				    email=gson.fromJson(data, EmailConfig.class);
				} catch (IOException io) {
				    io.printStackTrace();
				}
			}
			else if (emailConfigFile != null) {
				System.err.println("Email config file "+ emailConfigFile.getAbsolutePath()+" does not exist");				
			}
			if (dbString != null) {
			    VitescoSaver.getInstance().init(dbString);
			}
			// Process any existing files
			for (File f : mesDir.listFiles()) {

				readNewMesFile(f.toPath());
			}

			// Watch for new MES files going forward
			StdfMonitor monitor = new StdfMonitor(mesDir.toPath(), null, this::readNewMesFile, null);
			monitor.run();
		}
	}

	/**
	 * Run the optional ftp file task, loaded through reflection
	 */
	public void sendFiles() {
		if (ftpConfigFile != null && ftpConfigFile.exists()) {
			Class<?> filetaskclass = null;
			String CLASSNAME = "net.sprysoftware.filetask.FileTask";
			try {
				filetaskclass = Class.forName(CLASSNAME);
				Constructor<?> cons = filetaskclass.getConstructor(String.class);
				Object todoobj = cons.newInstance(ftpConfigFile.getAbsolutePath());

				Method m = null;
				Method models[] = filetaskclass.getMethods();

				for (int i = 0; i < models.length; i++) {
					// If several public methods are named execute, the last one found is invoked,
					// with a single null argument.
					if (models[i].getName().equals("execute"))
						m = models[i];
				}

				m.invoke(todoobj, new Object[] { null });
			} catch (Throwable e2) {
				System.err.println("ftp is not available");
				e2.printStackTrace();				
			}
		} else {
			System.err.println("ftp is not defined");
		}
	}

	/**
	 * Process an XML substrate map. Collects the PO number and DMC devices of the
	 * matching lot substrate and then reads the FSP files for it.
	 * 
	 * @return true if the substrate matched and its FSP data was read successfully
	 * @throws IOException
	 */
	private boolean readXmlFile(File xml, final List<LotSubstrate> lots, final BufferedWriter writer, OutputRecord out )
			throws IOException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Do not resolve external entities
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		writer.write("Start reading " + xml.getName());
		writer.newLine();

		LotSubstrate ls=null;

		// Helper vars while parsing
		boolean deviceRead=false;
		Device device=null;
		try(BufferedInputStream bis=new BufferedInputStream(new FileInputStream(xml)))  {
			XMLEventReader eventReader = factory.createXMLEventReader(bis);
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				switch (event.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					StartElement startElement = event.asStartElement();
					String qName = startElement.getName().getLocalPart();
					switch (qName) {
					case "SubstrateMap":
						String substrateId=getAtt(event.asStartElement().getAttributes(), "SubstrateId");
						if (substrateId !=null) {
							substrateId=substrateId.trim();
						}
						final String fSubstrate = substrateId;
						

						// The id is matched exactly after trimming. A missing SubstrateId never
						// matches, and with duplicated ids any one of the lots may be chosen.
						ls = lots.stream().filter(l -> l.substrateId.equals(fSubstrate)).findAny().orElse(null);					
						device=null;

						break;
					case "LotId":
						String lotnumber = getAtt(event.asStartElement().getAttributes(), "LotNumber");
						// Compared only against the first lot's id. A mismatch is logged but does
						// not stop the read.
						if (!lotnumber.equals(lots.get(0).lotId)) {
							String msg=String.format("Found unexpected lotid %s in xml %s for lots %s\n", lotnumber,xml.getName(),lots.get(0));
							System.err.format(msg);
							writer.write(msg);
							writer.newLine();
						}
						
						break;
					case "DeviceIdMap":
						deviceRead=true;
						break;
					case "PoNo":
						if (ls !=null)
							ls.po = getAtt(event.asStartElement().getAttributes(),
									"PoNumber");
						break;
					case "Id":
						if (deviceRead && ls !=null) {
							// addDevice returns null when X or Y is missing, and the text that
							// follows is then ignored.
							device=addDevice(event.asStartElement().getAttributes(), ls);
						}
						break;
					}
					break;
				case XMLStreamConstants.CHARACTERS:
					if (deviceRead) {
						String dmc = event.asCharacters().getData();
						if (device != null) {
							dmc = dmc.trim();
							if (!dmc.isEmpty()) {
								device.dmc=dmc;
								// The DLP number is the DMC text before the first "*", e.g.
								// "AB12*345" gives "AB12". Only the first device with a "*" sets
								// it.
								if (ls.dlpNum == null && dmc.indexOf("*") >= 0){
									ls.dlpNum = dmc.substring(0, dmc.indexOf("*"));
								}
								ls.dmcDevices.add(dmc);
							}
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					EndElement endElement = event.asEndElement();
					String elementName = endElement.getName().getLocalPart();
					if (elementName.equals("DeviceIdMap")) {
						deviceRead=false;
					}
					break;
				}

			}
		}
		catch (XMLStreamException xse) {
		    xse.printStackTrace();
		    return false;
		}
		catch (IOException io) {
		    io.printStackTrace();
		    return false;
		}
		// If a substrate matched, collect its data from the FSP files
		if (ls !=null)  
		try  {
		    return readFspFiles(ls, writer, out);
		}
		catch (IOException io) {
		    io.printStackTrace();
		    return true;
		}
		
		String msg="Did not match lot substrate in "+xml+" for null matched lot";
		System.err.println(msg);
		writer.write(msg);
		writer.newLine();
		 return false;		
	}

	/**
	 * Newest first, with ties broken by name. As the TreeSet comparator, it treats two files as
	 * equal only when both time and name match, so a file matched by several substrate ids is read
	 * once.
	 */
	private Comparator<File> reverseDate = (f1,f2) -> {
		if (f1.lastModified() > f2.lastModified() )
			return -1;
		if (f1.lastModified() < f2.lastModified())
			return 1;
		return f1.getName().compareTo(f2.getName());
		
	};
	

	/**
	 * Read the XML files in the xml dir whose names contain a substrate id of one of the lots
	 * @throws IOException 
	 */
	private boolean readLotXmlFiles(List<LotSubstrate> lots, BufferedWriter writer, OutputRecord out) throws IOException {
		// An empty lot list counts as success, so the MES file moves to successDir.
		if (lots.isEmpty()) {
			return true;
		}
		// Xml file names can repeat for the same substrate id, so deal with duplicated lot ids and substrate ids
		// Made this a treeset to avoid processing the same file multiple times
		Set<File> matchedFiles=new TreeSet<>(reverseDate);
		// Find an XML where the substrate ID is a sub fragment of the file name
		for ( LotSubstrate ls: lots) {
			// This is a substring match, so substrate "S1" also picks up files named with "S10".
			File files[]=xmlDir.listFiles(f1 -> f1.getName().contains(ls.substrateId));
			for ( File f: files) {
				writer.write (String.format("matched %s for %s\n", f.getAbsolutePath(), ls.substrateId));
				writer.newLine();

				matchedFiles.add(f);
			}

		}
		if (matchedFiles.isEmpty()) {
			writer.write("Did not find any matching files in " + xmlDir.getAbsolutePath());
			writer.newLine();
			
		}
		else {
			writer.write("Found " + matchedFiles.size()+ " maching XML files");
			writer.newLine();
		}
		boolean allSuccess=true;
		// For each matching file, read (will need to read to find the entry)
		for ( File f: matchedFiles) {
			// Read files looking for which one has the right substrate id
			boolean success=readXmlFile(f,lots,writer, out);
			File destinationDir=success ? successDir : failDir;
			if (!success) {
				allSuccess=false;
				writer.write("Reading "+ f.getName() + " failed");
				writer.newLine();
			}
			// Move the xml to the right place
			try {
				Files.move(f, new File(destinationDir, f.getName()));
			} catch (IOException e1) {
				e1.printStackTrace();
				// A failed move stops processing of the remaining matched files.
				return false;
			}
		}
		return allSuccess;
	}

	/**
	 * A new MES file has shown up
	 * @param mesPath
	 */
	synchronized private void readNewMesFile(Path mesPath) {
		List<LotSubstrate> substrateList = new ArrayList<>();
		File mesFile = mesPath.toFile();
		if (!mesFile.exists()) {
			return;
		}


		File log = null;

		try {
			log = File.createTempFile(mesFile.getName(), ".log");
		} catch ( IOException io ) {
			io.printStackTrace();
			
		}
		System.err.println("log is " + log.getAbsolutePath());
		boolean success=false;
		
		// DB record updated by the read methods
		OutputRecord out=new OutputRecord();
		
		out.mesFile=mesFile.getName();
		
		try(BufferedWriter writer = new BufferedWriter(new FileWriter(log))) {
			try(BufferedReader br = new BufferedReader(new FileReader(mesFile))) {

				writer.write("Read MES file " + mesFile.getAbsolutePath());
				writer.newLine();
				while (br.ready()) {
					String line = br.readLine();
					// Lines starting with "MES" are skipped as headers.
					if (line == null || line.isEmpty() || line.startsWith("MES") ) {
						continue;
					}
					line=line.trim();

					System.out.println(line);
					writer.write(line);
					writer.newLine();
					// The expected layout is lot,?,substrate&substrate,mfgNum[,altSite]. For
					// example "L1,x,S1&S2,M9" gives two lot substrates, both with mfgNum M9.
					String parts[]=line.split(",");
					if (parts.length < 4) {
						continue;
					}
					String altPath=null;
					if (parts.length >= 5) {
						altPath=parts[4];
					}
					String substrates[]=parts[2].split("&");
					for (int i=0;i<substrates.length;i++) {
						LotSubstrate s = new LotSubstrate();
						s.lotId=parts[0];
						s.substrateId=substrates[i];
						s.mfgNum=parts[3];
						s.altSite=altPath;

						substrateList.add(s);
						writer.write("Read "+ s.substrateId);
						writer.newLine();
					}
				}
			}

			try {
				success=readLotXmlFiles(substrateList, writer, out);
				File targetDir=success ? successDir : failDir;
				// The MES file lands in successDir only if every matched XML read succeeded and
				// every DMC was found.
				Files.move(mesPath.toFile(), new File(targetDir,mesPath.toFile().getName()));

				
				// Send any new output via ftp
				sendFiles();
			} catch (IOException io) {
				io.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			//Move the file elsewhere
			try {
				Files.move(mesPath.toFile(),new File(failDir, mesPath.toFile().getName()));
			}
			catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		out.successful=success;
		out.createDate=new Date(System.currentTimeMillis());
		
		// The record is saved whether or not processing succeeded.
		VitescoSaver.getInstance().saveMesFile(out);
		
		if (email != null) {
			email.sendMail(mesFile.getName()+" log", log);
		}
		
	}

	/**
	 * Loop through the fsp files collecting the lines for the DMC devices of a given lot/substrate
	 * into an output zip
	 * @return true if all DMC devices of the lot were found
	 * @throws IOException 
	 */
	private boolean readFspFiles(LotSubstrate lot, BufferedWriter writer, OutputRecord out) throws IOException {

		File lotFiles[] = fspDir.listFiles();
		Arrays.sort(lotFiles, reverseDate);

		// po stays null if the XML had no PoNo for this substrate, and %s then writes "null" into
		// the name.
		String outname=String.format("%s-%s.zip", lot.mfgNum, lot.po);
		String outnametmp="tmp"+outname;

		File lotOutDir=outputDir;
		// If we have an alternate site, use it
		if (lot.altSite != null && !lot.altSite.isEmpty()) {
			lotOutDir=new File(lotOutDir, lot.altSite);
			// altSite comes from the fifth MES column. After normalising, a value such as "../x"
			// would leave outputDir, so the lot is refused.
			if (!isWithinDir(outputDir, lotOutDir)) {
				String msg="Alternate site "+ lot.altSite + " is not below " + outputDir.getAbsolutePath();
				System.err.println(msg);
				writer.write(msg);
				writer.newLine();
				return false;
			}
			// Create a directory under outputdir if it does not exist.
			if (lotOutDir.exists() && !lotOutDir.isDirectory()) {
				// A plain file with the alternate site's name is removed so the directory can be
				// created. mkdir creates only the last path level.
				lotOutDir.delete();
			}
			if (!lotOutDir.exists()) {
				lotOutDir.mkdir();
			}
		}
		
		File outF=new File(lotOutDir, outnametmp);
		// mfgNum and po also come from input files, so the file name is checked the same way.
		if (!isWithinDir(lotOutDir, outF)) {
			String msg="Output name "+ outname + " is not below " + lotOutDir.getAbsolutePath();
			System.err.println(msg);
			writer.write(msg);
			writer.newLine();
			return false;
		}
		if (outF.exists()) {
			outF.delete();
		}
		String headerName=null;

		boolean usedAny=false;
		out.quantity=0;
		
		// Track the last modification date for each created substrate and use that to pick the most recent one to use
		Map<String, FileTime> foundEntries=new TreeMap<>();
		try (FileOutputStream fos=new FileOutputStream(outF)){
			ZipOutputStream zos=new ZipOutputStream(fos);
			// Loop through each zip file	

			for ( File fspFile: lotFiles ) {
				System.out.println("Read "+fspFile.getName());
				writer.write ("Read "+ fspFile.getName());
				ZipFile zip;
				try {
					zip=new ZipFile(fspFile);
				}
				catch (IOException badZip) {
					badZip.printStackTrace();
					Files.move(fspFile, new File(failDir, fspFile.getName()));
					continue;
				}
				boolean usedFiles=false;
				Set<String> unusedEntries=new TreeSet<>();
				try {

					// For each entry in an FSP, see if it contains a lot DMC
					for ( Enumeration<? extends ZipEntry> en = zip.entries();en.hasMoreElements();) {
						ZipEntry z =en.nextElement();
						
						// Only the first header entry across all FSP zips is copied to the output.
						// Later headers are skipped without being marked unused, but
						// copyResidualFiles still copies them.
						if (z.getName().contains("header") ) {
							if (headerName == null) {
								headerName=z.getName();
							}
							else {
								continue;								
							}
							
						}

						boolean found=false;
						boolean handled=false;
						boolean keepOldFile=false;
						String shortName=getShortName(z.getName());
						
						if ( foundEntries.containsKey(shortName) ) {
							// The FSP files are sorted newest first, so an entry name seen before
							// usually came from a newer zip. If the recorded time is the same or
							// later, this copy is skipped but still counts as used. Otherwise it
							// is written again, flagged so it goes under its full path name.
							if (foundEntries.get(shortName).compareTo(z.getLastModifiedTime()) >= 0 ) {
							    String down=String.format("already found %s first %d second %d\n", shortName, foundEntries.get(shortName).toMillis(), z.getLastModifiedTime().toMillis());
							    System.out.println(down);

								writer.write(down);
								writer.newLine();
								handled=true;
								usedFiles=true;
								usedAny=true;
							}
							else {
								keepOldFile=true;
							}
						}
						// Find if file contains lot DMC number
						if (!handled) {
							found=readOneFsp(z, zip.getInputStream(z), lot, zos, keepOldFile);
						}
						if ( found) {
							usedFiles=true;
							usedAny=true;
							foundEntries.put(shortName, z.getLastModifiedTime());		
							out.quantity++;
						}
						else if (handled) {
							usedFiles=true;
							usedAny=true;
						}
						else {
							unusedEntries.add(z.getName());
						}
					}
				} catch (IOException io) {
					io.printStackTrace();
					Files.move(fspFile,new File(failDir, fspFile.getName()));
				}
				zip.close();
				// if we used one of the entries in the zip, move it to our successful directory
				if ( usedFiles && fspFile.exists() ) {
					// Write the header and the entries we did not use to a residual zip
					if (!unusedEntries.isEmpty()) {
						copyResidualFiles(fspFile, unusedEntries, writer);
					}

					Files.move(fspFile, new File(successDir, fspFile.getName()));
				}
			}
			zos.close();
		}
		catch (IOException io) {
			io.printStackTrace();
			writer.write(io +" in readFSPFiles");
			writer.newLine();
			
			
			
		}
		
		if (usedAny) {
			File output=new File(lotOutDir, outname);
			System.out.println("output is "+ output.getName());
			writer.write("output is "+ output.getName());
			writer.newLine();
			
			
			File fout=validateAndMoveZip(outF);
			if (fout != null) {
			    out.generatedFile=fout.getName();
			}
			writer.write("Read "+ foundEntries.size() + " matching ET files");
			writer.newLine();
		}
		else {
			System.out.println("No usable inputs found in current ET files");
			writer.write("No usable inputs found in current ET files");
			writer.newLine();
			outF.delete();
		}
		if (!lot.dmcDevices.isEmpty()) {
			System.out.format("Failed to find %d DMC entries in FSP files", lot.dmcDevices.size());
			System.out.println(lot.dmcDevices.stream().collect(Collectors.joining(",")));

			writer.write(String.format("Failed to find %d DMC entries in FSP files", lot.dmcDevices.size()));
			writer.newLine();
			writer.write(lot.dmcDevices.stream().collect(Collectors.joining(",")));
			writer.newLine();
			return false;
			
		} 
		return true;

	}

	private File validateAndMoveZip(File outF)  {
		boolean ok=true;
		try (ZipFile zf = new ZipFile(outF)){
			Enumeration<? extends ZipEntry> zipEntries=zf.entries();
			Counter count=new Counter();
			while (zipEntries.hasMoreElements()) {
				zipEntries.nextElement();
				count.increment();
			}
			// The entry count must equal requiredFilesPerZip exactly (the header entry counts
			// too), otherwise the zip goes to failDir. A zip that cannot be opened keeps ok true.
			if ((int)count.getCount() != requiredFilesPerZip) {
			    ok=false;
			}
		}
		catch (IOException io) {
			io.printStackTrace();
			
		}
		
		File targetDir=ok? outF.getParentFile(): failDir;
		String name=outF.getName();
		// Strips the temp prefix, e.g. "tmpM1-P7.zip" becomes "M1-P7.zip", which replaces any
		// earlier zip of that name.
		if (name.startsWith("tmp")) {
			name=name.substring(3);
		}
		File outputZip=new File(targetDir, name);
		if (!outputZip.equals(outF)) {
			if (outputZip.exists()) {
				outputZip.delete();
			}
			try {
				Files.move(outF, outputZip);
			} catch ( IOException io) {
				io.printStackTrace();
			}
		}
		return outputZip;
	}

	/**
	 * Create a residual zip next to the fsp file containing the header and the files
	 * from the zip that were not used
	 * @param fspFile
	 * @param unusedFiles
	 * @throws IOException 
	 */
	private void copyResidualFiles(File fspFile, Set<String> unusedFiles, BufferedWriter writer) throws IOException {
		// Every ".zip" in the name is replaced, e.g. "a.zip" becomes "aresidual.zip" in the same
		// directory.
		File residual=new File(fspFile.getParentFile(), fspFile.getName().replace(".zip", "residual.zip"));
		{
			System.out.println("copy "+ unusedFiles.size() + " from "+fspFile.getName() + " to "+ residual.getName());
			writer.write("copy "+ unusedFiles.size() + " from "+fspFile.getName() + " to "+ residual.getName());
			writer.newLine();
		}


		if (residual.exists()) {
			residual.delete();
		}
		try (FileOutputStream fos=new FileOutputStream(residual); ZipOutputStream zos=new ZipOutputStream(fos); ) {
			ZipFile zf=new ZipFile(fspFile);
			for ( Enumeration<? extends ZipEntry> en=zf.entries(); en.hasMoreElements(); ) {
				ZipEntry z =en.nextElement();
				if (z.getName().contains("header") || unusedFiles.contains(z.getName())) {
					ZipEntry newZ=new ZipEntry(z.getName());
					zos.putNextEntry(newZ);
					try (BufferedReader br=new BufferedReader(new InputStreamReader(zf.getInputStream(z)))){
						String separator="";
						while (br.ready()) {
							String line=br.readLine();
							if (line == null) {
								break;
							}
							// Lines are re-joined with "\n" and no trailing newline, so the
							// original line endings are not kept.
							zos.write((separator+line).getBytes());
							separator="\n";

						}

					}
				}
			}
			zf.close();

		}

	}

	private boolean readOneFsp(ZipEntry z, InputStream stream, LotSubstrate lot, ZipOutputStream zipOut,
			boolean replaceZipEntry) throws IOException {

		boolean found=false;
		try (BufferedReader br=new BufferedReader(new InputStreamReader(stream))) {

			ZipEntry newZ=null;


			boolean header=z.getName().contains("header");
			String line=null;
			while (br.ready() ) {
				line=br.readLine();
				if ( line == null ) {
					break;
				}
				if (header) {
					if (newZ == null) {
						newZ=addZipEntry(getShortName(z.getName()), zipOut);
					}
					else {
						zipOut.write('\n');
					}
					zipOut.write(line.getBytes());
				}
				else {
					// String.split drops trailing empty fields, so "a|b|D1|x|" gives four fields;
					// after the rewrite it is joined as "a|b|MFG|x" and the trailing "|" is put
					// back.
					String fields[]=line.split("\\|");
	
					// DMC is the third column
					if (fields.length >= 4) {
						String dmc=fields[2];
						// Remove DMC from list
						if (lot.dmcDevices.remove(dmc)) {
							// Put the lot's mfg number in the fourth column
							fields[3]=lot.mfgNum;
							String newLine=Arrays.stream(fields).collect(Collectors.joining("|"));
							newLine += "|";
							// The zip entry is only opened on the first matching line, so FSP
							// entries with no match add nothing to the output zip.
							if (newZ == null) {
								// The newer duplicate takes the full entry path, which differs
								// from the short name already written when the entry sits in a
								// folder.
								newZ=addZipEntry(replaceZipEntry? z.getName() : getShortName(z.getName()), zipOut);
							}
							else {
								zipOut.write('\n');
							}
							zipOut.write(newLine.getBytes());
							found=true;			
						}
					}
				}
			}
		}
		return found;
	}

	private ZipEntry addZipEntry(String zipName, ZipOutputStream zos) throws IOException {
		ZipEntry newZ=new ZipEntry(zipName);
		zos.putNextEntry(newZ);
		return newZ;
	}

	private boolean isWithinDir(File base, File f) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		return f.toPath().toAbsolutePath().normalize().startsWith(basePath);
	}

	private String getShortName(String z) {
		// For example, "dir/sub/a.txt" gives "a.txt", and a name without "/" is returned as is.
		return z.indexOf("/") > -1  ? z.substring(z.lastIndexOf("/")+1): z;
	}
	
	private String getAtt(Iterator<Attribute> attIter, String target) {
		while (attIter.hasNext()) {
			Attribute nv=attIter.next();
			// QName.toString includes any namespace as "{ns}local", so only attributes without a
			// namespace match.
			if (nv.getName().toString().equals(target)) {
				return nv.getValue();
			}
		}
		return null;
	}

	private Device addDevice(Iterator<Attribute> attIter, LotSubstrate ls) {
		String x=null;
		String y=null;
		while (attIter.hasNext()) {
			Attribute nv=attIter.next();
			if (nv.getName().toString().equals("Y")) {
				y=nv.getValue();
			}
			else if (nv.getName().toString().equals("X")) {
				x=nv.getValue();
			}
		}
		if (x == null || y == null) {
			return null;
		}
		Device d=new Device(x,y);

		return d;
	}

	private static class LotSubstrate {
		/**
		 * Filled from the XML device map and drained by readOneFsp. Whatever remains has not been
		 * found.
		 */
		private Set<String> dmcDevices=new HashSet<>();
		private String lotId=null;
		private String po=null;
		private String substrateId=null;
		private String mfgNum=null;
		private String dlpNum=null;
		private String altSite=null;
	}
	private static class Device {
		String dmc;
		public Device(String x,String y) {
		}
	}

}
