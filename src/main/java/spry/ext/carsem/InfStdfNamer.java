/*
 * Renames STDF files picked up from a staging directory, pairs each with a generated info text
 * file, and packs the pair into a gzip tar that is then wrapped in a plain tar in the output
 * directory. For each path, renameFile reads header fields into OldFileFields, overlays values
 * from a matching text file through InputTextFile, then NewStdf derives the new name, test mode
 * and timestamp, and InfTxtFile writes the info file. OldFileFields is mutable state shared by all
 * the helpers: InputTextFile overwrites it and makeTestMode writes defaults back into it.
 * NewStdf.getName must run before InfTxtFile.generate or the tar names are built, because it is
 * what sets baseName, testMode, testType and dt.
 */
package spry.ext.carsem;

import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.poi.util.IOUtils;

import spry.input.DataFile;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfReader;
import spry.stdf.StdfMirReader;
import spry.stdf.converter.StdfMonitor;
import spry.util.FileUtils;
import spry.util.Pair;

public class InfStdfNamer {
    private File stageDir;
    private File outputDir;
    private File txtDir;
    /**
     * Formats an instant as 17 digits in UTC, year through milliseconds; used as the timestamp
     * prefix of the new name and in the wrapper tar name.
     */
    private static final DateTimeFormatter outerTarDf = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.of("UTC"));

    /**
     * Needs at least three arguments and ignores any extra ones; each path goes through
     * FileUtils.createDirIfNotPresent before use.
     */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.out.println("Usage: spry.ext.carsem.InfStdfNamer <dir to monitor> <txt input dir> <output dir> ");
            System.exit(1);
        }

        InfStdfNamer outputter = new InfStdfNamer(FileUtils.createDirIfNotPresent(args[0]),
                FileUtils.createDirIfNotPresent(args[1]),
                FileUtils.createDirIfNotPresent(args[2])
                );
        outputter.run();
    }

    /**
     * Parameter order is stage, text, output, which matches the order of the command-line
     * arguments in main.
     */
    public InfStdfNamer(File stageDir, File txtDir, File outputDir) {
        this.stageDir = stageDir;
        this.txtDir = txtDir;
        this.outputDir = outputDir;
        // API key placeholder
        StdfReader.setApiKey(BigInteger.valueOf(0L));
    }

    /**
     * Hands renameFile to StdfMonitor as a method reference, together with the staging directory
     * path; the other two arguments are null.
     */
    public void run() {
        StdfMonitor monitor = new StdfMonitor(stageDir.toPath(), null,  this::renameFile,  null);
        monitor.run();

    }


    public void renameFile(Path inputPath) {
        File inputFile = inputPath.toFile();
        OldFileFields oldFields =  new OldFileFields(inputFile);
        // Built only for its side effect of filling oldFields from the text file; it must come
        // before NewStdf, which copies salesCode, revision, device and retestedBins once, at
        // construction.
        new InputTextFile(oldFields, txtDir, inputFile);
        NewStdf newStdf = new NewStdf(oldFields, outputDir);

        // name of the renamed stdf
        File newF = newStdf.getNewStdf();

        // create corresponding inf txt_ file
        InfTxtFile inf =  new InfTxtFile(newStdf);
        // Relies on getNewStdf having already run, since generate reads baseName, testMode and
        // testType that getName sets.
        File infFile = inf.generate();

        System.out.println(inputFile.getAbsolutePath() + " to " + newF.getAbsolutePath());
        // Removes any earlier output with the target name before the move.
        if (newF.exists()) {
            newF.delete();
        }
        try {
            // Guava's Files.move; the java.nio Files class is written fully qualified elsewhere in
            // this file.
            Files.move(inputFile, newF);

           // Create inner tar
           String tarName = newStdf.baseName + ".tar.gz";
           // The inner archive is named baseName plus ".tar.gz" and holds the renamed STDF and the
           // info file.
           File tarF = new File(outputDir, tarName);

           if (tarF.exists()) {
               tarF.delete();
           }
           // Tar entries are written through gzip and a buffer; try-with-resources closes the
           // whole chain.
           try(TarArchiveOutputStream tos = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tarF))))) {
                copyEntryToTar(tos, newF);
                copyEntryToTar(tos, infFile);

                // no more to add
                tos.finish();
                // The loose files are deleted only after both entries are copied and finish
                // succeeds; if an exception is thrown, they stay in the output directory.
                newF.delete();
                infFile.delete();
           } catch (Throwable t) {
               throw t;
           }

           // Create outer tar
           // editing lot
           String editedLot =  oldFields.lot.replaceAll("-","");
           // With lot AB123 and test mode B11P this gives "WR-FTSTDF-AB123-B11P_1.0_" followed by
           // dt and ".tar"; for ETS364 files dt is the first name part plus "000".
           String wrapperTarName = String.format("WR-FTSTDF-%s-%s_1.0_%s.tar", editedLot,  newStdf.testMode, newStdf.dt);
           File wrapperTar = new File(outputDir, wrapperTarName);
           if (wrapperTar.exists()) {
               wrapperTar.delete();
           }
           System.out.println("Output is " + wrapperTar.getName());
           // The outer tar is not compressed and holds only the inner .tar.gz.
           try(TarArchiveOutputStream tos =  new TarArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(wrapperTar)))) {
               copyEntryToTar(tos, tarF);
               // no more to add
               tos.finish();
               tarF.delete();
           } catch(Throwable t) {
               throw t;
           }
        } catch (IOException io) {
            io.printStackTrace();
        }  catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each entry is named by the bare file name, so the archive is flat. The header is built from
     * the file itself, and the entry is closed only after the full content is copied.
     */
    private void copyEntryToTar(TarArchiveOutputStream tos, File f) throws IOException {
        tos.putArchiveEntry(tos.createArchiveEntry(f, f.getName()));
        try (final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            IOUtils.copy(bis, tos);
        } catch(Throwable t)     {
            throw t;
        }
        tos.closeArchiveEntry();
    }


    /**
     * If no text file is found, the fields keep the values read from the STDF header.
     */
    private static class  InputTextFile {
        public InputTextFile(OldFileFields fields, File textDir, File inputF) {
            File textF = findTextFile(fields, textDir, inputF);
            if (textF != null) {
                readTextFile(textF, fields);
            }

        }

        /**
         * Each line is trimmed and split on colons, and only the text between the first and second
         * colon is kept, so "GDR: a:b" yields "a". Keys must match exactly, so "TEMPERATURE :25"
         * is ignored, as are unknown keys. When a key repeats, the later line wins. Only SALESCODE
         * and GDR skip empty values.
         */
        private void readTextFile(File textF, OldFileFields fields) {
            try {
                java.nio.file.Files.readAllLines(textF.toPath()).forEach(line -> {
                    if (line.isEmpty()) {
                        return;
                    }
                    String[] parts = line.trim().split(":");
                    if (parts.length < 2) {
                        return;
                    }
                    String value = parts[1].trim();
                    switch (parts[0]) {
                        case "PRODUCT_PART":
                            fields.device = value;
                            break;
                        case "TEMPERATURE":
                            fields.tempNum = value;
                            break;
                        case "REVISION":
                            fields.revision = value;
                            break;
                        case "SALESCODE":
                            if (!value.isEmpty()) {
                                fields.salesCode = value;
                            }
                            break;
                        case "RETESTEDBINS":
                            fields.retestedBins = makeRetestedBins(value);
                            break;
                        case "GDR":
                            if (!value.isEmpty()) {
                                fields.waferLot = value;
                            }
                            break;
                    }

                });
            } catch (IOException io) {
                io.printStackTrace();
            }

        }

        /**
         * Candidates are names containing the lot, or failing that the lot without its first
         * character ("X1234" becomes "1234"). A single candidate is used directly. Several are
         * narrowed to names containing the program, and a single program match wins; otherwise the
         * temperature token decides, then the first program match. With no program match, the
         * result is null.
         */
        private File findTextFile(OldFileFields fields, File textDir, File inputF) {
            File useTextF = null;
            File[] candidates = textDir.listFiles(file -> file.getName().contains(fields.lot));
            if (candidates.length == 0) {
                candidates = textDir.listFiles(file -> file.getName().contains(fields.lot.substring(1)));
            }
            if (candidates.length == 0) {
                System.err.println("Could not find txt files for " + fields.lot + " in " + textDir.getAbsolutePath());
            } else {
                if (candidates.length == 1) {
                    System.err.println("Assuming use " + candidates[0].getName() + " for " + inputF.getName());
                    useTextF = candidates[0];
                } else {
                    // Find best match
                    // program
                    String useProg = fields.program;
                    List<File> progMatches = Arrays.stream(candidates).filter(file->  file.getName().contains(useProg)).collect(Collectors.toList());
                    System.err.println("Found " + progMatches.size() + " prog matches for use prog " + useProg);
                    if (progMatches.size() == 1) {
                        useTextF = progMatches.get(0);
                    } else {
                        // Find match based on temp
                        File firstRoom = null;
                        for (File f: progMatches) {
                            // Takes the third-from-last underscore part as the temperature, e.g.
                            // "A_B_25_C_D.txt" gives "25", and accepts the file when the STDF name
                            // contains that token.
                            String[] parts = f.getName().split("\\_");
                            String tempInTxtName = parts[parts.length - 3];
                            if (inputF.getName().contains(tempInTxtName)) {
                                useTextF = f;
                                System.err.println("Match txt " + f.getName() + " based on temp " + tempInTxtName + " for " + inputF.getName());
                                break;
                            } else if (firstRoom == null && f.getName().toUpperCase().contains("ROOM")) {
                                firstRoom = f;
                            }
                        }
                        // This fallback applies only when there are several program matches; with
                        // none, useTextF stays null.
                        if ((useTextF == null) && progMatches.size() > 1) {
                            useTextF = progMatches.get(0);
                            System.out.println("use txt file " + useTextF.getName());
                        }
                        if (useTextF == null) {
                            System.err.println("Could not match txt file for " + inputF.getName() + " with prog " + useProg);
                        }
                    }
                }
            }
            return useTextF;
        }

        /**
         * Converts a semicolon list into a comma list, e.g. "3;7;x;12" becomes "3,7,12"; tokens
         * that don't parse, including " 7" with its space, are dropped after a stack trace.
         */
        private String makeRetestedBins(String rawValue) {
            List<Integer> newValues =  new ArrayList<>();
            String[] values = rawValue.split(";");
            for (String n: values) {
                try {
                    newValues.add(Integer.parseInt(n));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
            return  newValues.stream().map(i-> i.toString()).collect(Collectors.joining(","));
        }
    }

    /**
     * Values start null except insertion "FT1" and testerType "", and are then filled from the
     * header, the file name and the text file in that order.
     */
    private static class OldFileFields {
        String waferLot = null;
        String lot = null;
        String device = null;
        String tempClass = null;
        String tempNum = null;
        String testStep = null;
        String insertion = "FT1";
        String program = null;
        String revision = null;
        String salesCode = null;
        String retestedBins = null;
        String testerType = "";
        String fileName = null;
        boolean isGZ = false;
        Date dt = null;


        /**
         * The program comes from the MIR job name: "ABC_FT2.v3" sets insertion FT2, is cut to
         * "ABC_FT2" at the first dot, and gives salesCode "ABC". A non-empty header temperature
         * becomes tempNum.
         */
        public OldFileFields(File f) {
            fileName = f.getName();
            StdfMirReader mirHolder = StdfMirReader.readFile(new DataFile(f));
            MIR mir = mirHolder.getMir();
            program = mir.getJob_nam();
            if (program.contains("FT2")) {
                insertion = "FT2";
            }
            if (program.indexOf(".") >= 0) {
                program = program.substring(0, program.indexOf("."));
            }
            String[] progParts = program.split("\\_");
            salesCode = progParts[0];

            if (mir.getTst_temp() != null && !mir.getTst_temp().isEmpty()) {
                tempNum = mir.getTst_temp();
            }
            Pair<String, String> lotTs = makeLot(mir.getLot_id());
            if (lotTs != null) {
                lot = lotTs.first;
                if (lotTs.second != null) {
                    testStep = lotTs.second;
                }
            }
            // Used when the lot id gives no test step. For "W1_x_y_P_z.std", part 3 is "P", which
            // becomes the step. For "W1_x_y_25_R1.std", waferLot is W1 and the step is R1, and
            // tempNum becomes 25 unless the header already set it.
            if (testStep == null) {
                String[] baseParts = fileName.split("\\.");
                String[] parts = baseParts[0].split("_");
                if (parts.length > 4) {
                    if (parts[3].equals("P") || parts[3].equals("N") || parts[3].equals("W") || parts[3].equals("S")) {
                        testStep = parts[3];
                    } else if (parts.length >= 5){
                        waferLot = parts[0];
                        testStep = parts[4];
                        if (tempNum == null) {
                            tempNum = parts[3];
                        }
                    }
                }
            }
            MRR mrr = mirHolder.getMrr();
            // Takes the MRR finish date when an MRR exists, otherwise the MIR start date.
            dt = mrr == null ? mir.getStartDate() : mrr.getFinishDate();
            if (f.getName().endsWith(".gz")) {
                isGZ = true;
            }
            testerType = mir.getTstr_typ();
        }

        /**
         * "L123_a_b_P2" gives (L123, P2), "L123_a" gives (L123, null), and an id with no
         * underscore is returned whole as the lot.
         */
        private Pair<String, String> makeLot(String lotId) {
            if (lotId.indexOf("_") == -1) {
                return  new Pair<>(lotId, null);
            }
            String[] parts = lotId.split("\\_");
            Pair<String, String> values =  new Pair<>(parts[0], null);
            if (parts.length == 4) {
                values.second = parts[3];
            }
            return values;
        }

    }

    /**
     * The constructor overwrites the field defaults with the values from oldFields. Each getName
     * call recomputes and stores baseName, testMode, testType and dt.
     */
    private static class NewStdf {
        OldFileFields oldFields;
        File outputDir;
        String program = "programfromsoap";
        String baseName;
        String testMode;
        String testType;
        String revision = "";
        String part = "";
        String retestedBins = "";
        String salesCode = "Salescode";
        String dt;

        public NewStdf(OldFileFields of, File outputDir) {
            this.oldFields = of;
            this.outputDir = outputDir;
            salesCode = of.salesCode;
            retestedBins = of.retestedBins;
            revision = of.revision;
            part =  of.device;
            program = of.program;
        }

        public String getName() {

            // The ETS364 name is reused: "123_LOT_B11P_x.std.gz" gives base "123_LOT_B11P_x",
            // testMode "B11P" and dt "123000". testType stays null here, so the info file logs
            // "TESTTYPE is null" and leaves that value empty.
            if (oldFields.testerType.startsWith("ETS364")) {
                String base = oldFields.fileName.substring(0, oldFields.fileName.lastIndexOf("."));
                if (oldFields.isGZ) {
                    base = base.substring(0, base.lastIndexOf("."));
                }
                baseName = base;
                String[] nameParts = base.split("_");
                testMode = nameParts[2];
                dt = nameParts[0] + "000";
            } else {
                testMode = makeTestMode();
                testType = makeTestType();
                // Shifts the instant back eight hours before formatting in UTC, so a Date at 10:00
                // UTC is printed as 02:00.
                Instant gmtInstant = oldFields.dt.toInstant().minus(8, ChronoUnit.HOURS);
                try {
                    dt = outerTarDf.format(gmtInstant);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Produces a name such as dt_L123_B11P_F_ABC.
                baseName = String.format("%s_%s_%s_%s_%s", dt, oldFields.lot, testMode, testType, program);
            }
            // Runs after baseName is built, so the "51" to "11" replacement changes only the test
            // mode used in the info file and the wrapper tar name, not the STDF or inner tar name.
            testMode = testMode.replace("51", "11");


            String name = baseName + ".STD";
            if (oldFields.isGZ) {
                name += ".gz";
            }
            return name;
        }

        public File getNewStdf() {
            File newFile =  new File(outputDir, getName());
            return newFile;
        }

        /**
         * Writes defaults back into oldFields: step "P" and class "R". A temperature below 20
         * makes the class C and above 30 makes it H; 20 to 30, or an unparsable value like "25C",
         * stays R. Any step starting with Q gives Q11P. Otherwise the class and insertion choose
         * the code, e.g. "-40" with FT1 gives B91P.
         */
        private String makeTestMode() {
            if (oldFields.testStep == null) {
                oldFields.testStep = "P";
            }
            if (oldFields.tempClass == null) {
                oldFields.tempClass = "R";
            }
            // check if temperature matches an expected class
            if (oldFields.tempNum != null && !oldFields.tempNum.isEmpty()) {
                try {
                    int tempNum =  Integer.parseInt(oldFields.tempNum);
                    // cold below 20
                    // room 20-30
                    // hot above 30
                    if (tempNum < 20) {
                        oldFields.tempClass = "C";
                    } else if (tempNum > 30) {
                        oldFields.tempClass = "H";
                    }
                } catch (NumberFormatException nfe) {
                    System.err.println("Could not parse temperature from " + oldFields.tempNum);
                    nfe.printStackTrace();
                }
            }

            if (oldFields.testStep.startsWith("Q")) {
                return "Q11P";
            }
            if (oldFields.tempClass.equals("R")) {
                // not classified as hot or cold
                if (oldFields.insertion.equals("FT1")) {
                    return "B11P";
                } else if (oldFields.insertion.equals("FT2")) {
                    return  "BQ1P";
                }
            } else if (oldFields.tempClass.equals("H")) {
                if (oldFields.insertion.equals("FT1")) {
                    return "BA1P";
                } else if (oldFields.insertion.equals("FT2")) {
                    return "BP1P";
                }
            } else if (oldFields.tempClass.equals("C")){
                if (oldFields.insertion.equals("FT1")) {
                    return "B91P";
                } else if (oldFields.insertion.equals("FT2")) {
                    return "B81P";
                }
            }
            return "UNKNOWNTESTMODE" + oldFields.tempClass + oldFields.testStep + oldFields.insertion;
        }

        /**
         * Must run after makeTestMode, which guarantees testStep is not null. The checks run in
         * order: "R1" gives W, "P1" or "Q1" gives N, "P2" or the default "P" gives F, and
         * "FTSETUP" gives S. N, W, F and S pass through unchanged.
         */
        private String makeTestType() {
            String ts = oldFields.testStep;
            if (ts.startsWith("R")) {
                    return "W";
            } else if (ts.equals("P1") || ts.equals("Q1")) {
                return "N";
            } else if (ts.startsWith("P") || ts.startsWith("Q")) {
                return "F";
            }
            else if (ts.contains("SETUP")) {
                return "S";
            }
            else if (ts.equals("N") || ts.equals("W") || ts.equals("F") || ts.equals("S")) {
                return ts;
            }
            return "UNKNOWNTESTTYPE";
        }

        /**
         * "-40" stays "-40", "25" becomes "+25", and a null tempNum gives "+null".
         */
        public String getTemp() {
            if (oldFields.tempNum != null && oldFields.tempNum.startsWith("-")) {
                return  oldFields.tempNum;
            }
            return "+" + oldFields.tempNum;
        }
    }


    private static class InfTxtFile {
        NewStdf values;

        public InfTxtFile(NewStdf ns) {
            values = ns;
        }

        /**
         * Writes a file named "I_" plus baseName, with no extension, in a fixed field order; a
         * null value leaves that field empty after the label. The second GDR line concatenates
         * waferLot directly, so a null lot ends in "null".
         */
        public File generate() {
            String name = "I_" + values.baseName;
            File f = new File(values.outputDir, name);
            OldFileFields of=  values.oldFields;
            // info file with one LABEL:value line per field

            if (f.exists()) {
                f.delete();
            }
            try  (BufferedWriter writer = new BufferedWriter(new FileWriter(f))) {

                addField(writer, "LOTID", of.lot);
                addField(writer, "TESTMODE", values.testMode);
                addField(writer, "TESTTYPE", values.testType);
                addField(writer, "TEMPERATURE", values.getTemp());
                addField(writer, "PROGRAM", values.program);
                addField(writer, "REVISION", values.revision);
                addField(writer, "PRODUCT_PART", values.part);
                addField(writer, "RETESTEDBINS", values.retestedBins);
                addField(writer, "SALESCODE", values.salesCode);
                addField(writer, "GDR", "Infofile_ENV,TestLocation, EXAMPLEFAB_MY_S-Site");
                addField(writer, "GDR", "Infofile_ENV,SourceLot1," + of.waferLot);
            } catch (IOException io) {
                io.printStackTrace();
            }
            return  f;
        }

        /**
         * Always writes the label, colon and line break, so each field takes exactly one line even
         * when its value is null.
         */
        private void addField(BufferedWriter writer, String label, String value) throws IOException {
            writer.write(label);
            writer.write(":");
            if (value == null) {
                System.err.println(label + " is null");
            } else {
                writer.write(value);
            }
            writer.newLine();
        }

    }
}
