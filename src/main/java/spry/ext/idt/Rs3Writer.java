package spry.ext.idt;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import spry.model.ActualLotInsertion;
import spry.model.DataStoreFactory;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.util.license.LicenseChecker;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfReader;
import spry.stdf.StdfFileFilter;
import spry.stdf.converter.StdfMonitor;
import spry.util.Counter;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;
import spry.util.StringUtils;
import spry.util.TooManyErrorsException;

/**
 * Creates <i>.rs3</i> files from the .stdf files dropped into a watched directory.
 * The "Allow Multiple Tests Per Number" option is set during import, so several tests may share the same test number.
 * Only parametric data is included, functional tests are excluded.
 */
public class Rs3Writer {
    
    /** This is where the .stdf files will be dropped. */
    private Path watchDir = null;    
    /** The location to save the .rs3 file to. */
    private Path rs3Dir = null;
    /** Where the .stdf files reside after a run has completed. */
    private Path archiveDir = null;
    /** The filter to use to watch for new files. */
    private StdfFileFilter filter = new StdfFileFilter();
    /** The date-time format used in the output file name. */
    private DateFormat df = new SimpleDateFormat("yyMMdd'v'HHmm");
    /** The date-time format for the full date. */
    private DateFormat fullDf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

    /**
     * Constructor that takes the required directories.
     * @param watchDir
     * @param rs3Dir
     * @param archiveDir
     */
    public Rs3Writer(String watchDir, String rs3Dir, String archiveDir) {
        StdfReader.setApiKey(new BigInteger("000000000000000000000"));
        this.watchDir = makeDir(watchDir);
        this.rs3Dir = makeDir(rs3Dir);
        this.archiveDir = makeDir(archiveDir);
    }

    /**
     * Start the process of watching for new .stdf files, and then convert them to .rs3 files.
     */
    public void run() {
        if(watchDir == null || rs3Dir == null || archiveDir == null) {
            Path dir = watchDir;
            if(rs3Dir == null) {
                dir = rs3Dir;
            }
            else if(archiveDir == null) {
                dir = archiveDir;
            }
            System.err.println("Cannot run because needed directory " + dir.toString() + " does not exist");
        }
        else {
            StdfMonitor monitor = new StdfMonitor(watchDir, this::processFile, null, null);
            monitor.run();
        }
    }

    /**
     * Processes the .stdf file containing a wafer or the final test data.
     * @param filename The path of the file to process.
     * @return True if the process found a "stop" file and needs to terminate.
     */
    public Boolean processFile(Path filename) {
        Path child = watchDir.resolve(filename);
        File childFile = child.toFile();
        File stopFile = new File(childFile.getParent(), "stop");
        if(filename.toString().equals("stop") || stopFile.exists()) {
            stopFile.delete();
            return true;
        }
        else {
            if(filter.accept(childFile)) {
                try {
                    boolean wasScaling = scaleResults();
                    NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Number");
                    try {
                        StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(childFile);
                        if(ds == null) return false;
                        writeOutputFile(ds, childFile);
                        File archiveFile = new File(archiveDir.toFile(), childFile.getName());
                        Files.move(child, archiveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        if(!wasScaling) unscaleResults();
                    }
                    catch(IOException io) {
                        io.printStackTrace();
                    }        
                    finally {
                        NewOptionsManager.getInstance().unsetTransientOption("Allow Multiple Tests Per Number");
                    }
                }
                catch(TooManyErrorsException io) {
                    io.printStackTrace();
                }
            }
            return false;
        }
    }
    
    private boolean scaleResults() {
        NewOptionsManager.getInstance().setOption("Display Scaled Test Results Using Format String", Boolean.FALSE);
        boolean wasScaling = NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results");
        if(!wasScaling) NewOptionsManager.getInstance().setOption("Display Scaled Test Results", Boolean.TRUE);
        return wasScaling;
    }
    
    private void unscaleResults() {
        NewOptionsManager.getInstance().setOption("Display Scaled Test Results", Boolean.FALSE);
    }
    
    private void writeOutputFile(StdfDataStore ds, File childFile) throws IOException {
        File outputFile;
        try {
            outputFile = makeOutputFile(childFile, ds);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        List<Test> tests = ds.getTestHolder().getTestList().getTests().stream()
                                            .filter(test -> test.isParametric())
                                            .sorted(SortUtils.getTestSorter()).collect(Collectors.toList());
        try(BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            writeHeaderFields(writer,makeHeaderFields(ds, outputFile.getName()));
            writeTestLines(writer, tests);
            writePinsLine(writer, tests);
            writeLimitLines(writer, tests);
            writeData(ds, writer, tests);
            writeEnd(writer);
        }
    }
    
    
    private File makeOutputFile(File stdfFile, StdfDataStore ds) {
        String name = null;
        ActualLotInsertion li = ds.getLotInsertion();
        String truncatedProgram = StringUtils.truncateAtSpace(li.getProgram().getName());
        if(ds.isWaferData()) {
            name = String.format("vv%sv%sv%sv%sv%s.rs3", li.getLot().toString(), getWaferId(ds), truncatedProgram,
            li.getTesterNode().toString(), df.format(ds.getLotInsertion().getStartTime()));
        }
        else {
            name = String.format("vv%svv%sv%sv%s.rs3", li.getLot().toString(), truncatedProgram,
                                                       li.getTesterNode().toString(), df.format(li.getStartTime()));
        }
        Path basePath = rs3Dir.toAbsolutePath().normalize();
        Path outputPath = basePath.resolve(name).normalize();
        if(!outputPath.startsWith(basePath) || outputPath.equals(basePath))
            throw new IllegalArgumentException("Output file name " + name
                + " does not resolve to a file in " + basePath.toString());
        File outputFile = new File(rs3Dir.toFile(), name);
        System.out.println(outputFile.getAbsolutePath());
        if(outputFile.exists()) outputFile.delete();
        return outputFile;
    }
    
    private Map<String, String> makeHeaderFields(StdfDataStore ds, String outputFile) {
        Map<String, String> fields = Maps.newLinkedHashMap();
        StdfLotInsertion li = (StdfLotInsertion) ds.getLotInsertion();

        MIR mir = li.getMir();
        
        fields.put("device", mir.getPart_typ() == null ? "" : mir.getPart_typ());
        fields.put("infile", ds.getDataFile(0).getName());
        fields.put("file", outputFile);
        fields.put("prog", li.getProgram().getName());
        fields.put("testst", li.getTesterNode().toString().toUpperCase());
        fields.put("design", "");
        fields.put("tech", mir.getProc_id() == null ? "" : mir.getProc_id());
        fields.put("lot_id", li.getLot().getLotid());
        fields.put("waf_id", ds.isWaferData() ? getWaferId(ds) : "");
        fields.put("date", fullDf.format(li.getStartTime()));
        fields.put("temp", li.getTemperature() == null || li.getTemperature().isEmpty() ? "" : li.getTemperature());
        fields.put("oper", li.getOperator());
        fields.put("rot", "0,0,0,0,0");
        fields.put("remark", mir.getUser_txt() == null ? "" : mir.getUser_txt());

        return fields;
    }
            
    private void writeHeaderFields(BufferedWriter writer, Map<String, String> headerFields) throws IOException {
        headerFields.entrySet().forEach(entry -> {
            StringBuilder line = new StringBuilder(entry.getKey());
            line.append(":");
            while(line.length() < 8) {
                line.append(" ");
            }
            line.append(entry.getValue());
            try {
                writer.write(line.toString());
                writer.newLine();
            }
            catch(IOException io) {
                io.printStackTrace();
            }
        });
    }
    
    /**
     * Write the test result data.
     * Since we will have multiple PartInsertions for the wafer format, we will write a line for each of the dies.
     * @param ds The StdfDataStore containing the data to be written.
     * @param writer The BufferedWriter to which the text lines will be written.
     * @param tests The parametric tests whose results are written.
     * @throws IOException 
     */
    private void writeData(StdfDataStore ds, BufferedWriter writer, List<Test> tests) throws IOException {
        // Output line looks like:
        // Dev_idx;_idy;Site;PF;Hbin;Sbin; parameters ... ;
        List<String> fields = Lists.newArrayList();
        
        boolean isWafer = ds.isWaferData();

        Counter index = new Counter();
            
        for(PartInsertion pi : ds.getPartResultHolder().getParts()) {
            fields.add(String.format("%7d", isWafer ? pi.getXLocation() : (short) 1));
            fields.add(String.format("%4s", isWafer ? Short.toString(pi.getYLocation()) : pi.getId()));
            
            fields.add(String.format("%4d", pi.getSite_num()));
            
            fields.add(pi.isFailed() ? " F" : " P");
            
            fields.add(getBinWithUpperLimit(pi.getHardwareBin(), 64));
            fields.add(getBinWithUpperLimit(pi.getSoftwareBin(), 255));
            
            // Iterate over the test results for this PartInsertion.
            index.reset();
            tests.stream().map(test -> pi.getResultForTest(test))
                          .map(tr -> {
                                     if(tr != null && tr.getTest() instanceof ParametricTest) {
                                         // We have a test result, and it's parametric, so pad it out and return it.
                                         ParametricTest pt = (ParametricTest) tr.getTest();
                                         String paddedResult = padValue(index, formatDecimal(tr.getResultValue()));
                                         index.increment();
                                         return paddedResult;
                                     }
                                     else {
                                         // We don't have a test result or it's not a parametric one, so return an empty field.
                                            index.increment();
                                         return "";
                                     }
                             })
                          .forEach(res -> fields.add(res));
            writer.write(fields.stream().collect(Collectors.joining(";")));
            writer.newLine();
            fields.clear();
        }
    }
    
    /**
     * Writes the trailer line, a line consisting of just an "end;" string.
     * @param writer
     * @throws IOException 
     */
    private void writeEnd(BufferedWriter writer) throws IOException {
        writer.write("end;");
        writer.newLine();
    }
    
    private String getBinWithUpperLimit(Bin bin, int upperLimit) {
        if(bin == null) return "";
        Integer binNum = bin.getNumber();
        return String.format("%3d ",binNum > upperLimit ? upperLimit : binNum);
    }
    
    /** Maps test index within the test list to the width of the column. */
    private Map<Long, Integer> testIndexLengths = Maps.newTreeMap();
    
    /**
     * Formats a double value to the proper width.
     * @param value The value to format.
     * @return The formatted result.
     */
    private String formatDecimal(double value) {
        return String.format("%+11.8e",value);
    }
    
    private static final int MIN_TEST_NAME_LENGTH = 15;
    /**
     * Writes the test names.
     * The width of each name sets the width of its column.
     * @param writer The writer to write the test names line to.
     * @param tests The list of tests to write.
     * @throws IOException 
     */
    private void writeTestLines(BufferedWriter writer, List<Test> tests) throws IOException {
        // Dev_idx;_idy;Site;PF;Hbin;Sbin; parameters ... ;
        writer.write("Dev_idx;_idy;Site;PF;Hbin;Sbin; parameters ... ;");
        writer.newLine();
        List<String> testLineFields = Lists.newArrayList();
        testLineFields.add("parametername");
        testLineFields.add("");
        testLineFields.add("  ");
        testLineFields.add("  ");
        testLineFields.add("    ");
        testLineFields.add("    ");
        
        Counter testIndex = new Counter();
        
        // For each test, cut a name containing "<>" just after it and append the test number,
        // then record the name's length as the width of that column.
        tests.forEach(test -> {
                      String name = test.getName();
                      String paddedName = name;
                      if(name.contains("<>")) {
                          int i = name.indexOf("<>");
                          paddedName = name.substring(0, i+2);
                          paddedName = paddedName + " ";
                          paddedName = paddedName + Long.toString(test.getNumber());
                      }
                      testLineFields.add(paddedName);
                      testIndexLengths.put(testIndex.getCount(), paddedName.length());
                      testIndex.increment();
                  });

        writer.write(testLineFields.stream().collect(Collectors.joining(";")));
        writer.newLine();
    }
    
    private void addBlanks(List<String> lineFields) {
        lineFields.add("    ");
        lineFields.add("    ");
        lineFields.add("  ");
        lineFields.add("    ");
        lineFields.add("    ");
    }
    
    private void writePinsLine(BufferedWriter writer, List<Test> tests) throws IOException {
        List<String> pinLineFields = Lists.newArrayList();
        pinLineFields.add("pins   ");
        addBlanks(pinLineFields);
        
        Counter index = new Counter();
        tests.forEach(test -> {
            String name = test.getName();
            String[] parts = name.split("@");
            
            String pinName = parts.length >= 2 ? parts[1] : "";
            if(!pinName.isEmpty()) {
                int endIndex = pinName.indexOf("[");
                if(endIndex > -1) pinName = pinName.substring(0,endIndex);
            }
            if(pinName.isEmpty()) pinName = Long.toString(test.getNumber());
                
            pinLineFields.add(padValue(index, pinName));
            index.increment();
        });
        
        writer.write(pinLineFields.stream().collect(Collectors.joining(";")));
        writer.newLine();
    }
    
    /**
     * Pads the rawValue to the width of the column the rawValue is in.
     * @param colCounter A Counter which increments every time we are at the end of a value for a given PartInsertion.
     * @param rawValue The value to pad.
     * @return The value left-padded with spaces to the column width.
     */
    private String padValue(Counter colCounter, String rawValue) {
        Integer colWidth = testIndexLengths.get(colCounter.getCount());
        return Strings.padStart(rawValue, colWidth, ' ');
    }    

    /**
     * Write 3 lines: the "Low-Lim" line, the "Up-Lim" line, and the "Unit" line.
     * All values are padded to the width of the column.  
     * Low / high values are written as a %+11.8e value; units are values stored in the Test object.
     * @param writer
     * @param tests 
     * @throws IOException 
     */
    private void writeLimitLines(BufferedWriter writer, List<Test> tests) throws IOException {
        List<String> lowLimits = Lists.newArrayList();
        List<String> highLimits = Lists.newArrayList();
        List<String> units = Lists.newArrayList();
 
        lowLimits.add("Low-Lim");
        highLimits.add("Up-Lim ");
        units.add("Unit   ");
        addBlanks(lowLimits);
        addBlanks(highLimits);
        addBlanks(units);
        
        Counter index = new Counter();

        tests.forEach(t -> {
            if(t instanceof ParametricTest) {
                ParametricTest test = (ParametricTest) t;
                Float low = test.getLowLimit();
                lowLimits.add(padValue(index, (low == null) ? "" : formatDecimal(low)));

                Float high = test.getHighLimit();
                highLimits.add(padValue(index, (high == null) ? "" : formatDecimal(high)));
                units.add(padValue(index, (test.getUnit() == null) ? "" : test.getUnit()));
            }
            else {
                lowLimits.add(padValue(index, ""));
                highLimits.add(padValue(index, ""));
                units.add(padValue(index, (t.getUnit() == null) ? "" : t.getUnit()));
            }
            index.increment();
        });
        writer.write(lowLimits.stream().collect(Collectors.joining(";")));
        writer.newLine();
        writer.write(highLimits.stream().collect(Collectors.joining(";")));
        writer.newLine();
        writer.write(units.stream().collect(Collectors.joining(";")));
        writer.newLine();
    }
    
    private String getWaferId(StdfDataStore ds) {
        if(!ds.isWaferData()) {
            return "";
        }
        else {
            Set<Wafer> wafers = ds.getLotInsertion().getWafers();
            String waferId = "";
            if(!wafers.isEmpty()) waferId = wafers.iterator().next().getId();
            return waferId;
        }        
    }
    
    /**
     * Finds the product key and sets it on the STDF reader.
     */
    private static void setKey() {
        BigInteger key = LicenseChecker.findSerialNumber("StdfConverter", false);
        StdfReader.setApiKey(key);
    }

    public static void main(String[] args) {
        setKey();

        if(args.length < 3) {
            System.out.println("Usage spry.ext.idt.Rs3Writer <stdf watch dir> <rs3 dir> <stdf archive dir>");
            System.exit(1);
        }
        Rs3Writer writer = new Rs3Writer(args[0], args[1], args[2]);
        writer.run();
    }
    
    /**
     * Create a directory if it does not already exist.
     * @param name The name of the directory to make.
     * @return The Path object for the directory.
     */
    private static Path makeDir(String name) {
        File dir = new File(name);
        if(!dir.exists()) dir.mkdir();
        return dir.getAbsoluteFile().toPath();
    }

}
