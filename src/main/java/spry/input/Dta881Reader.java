/*
 * Reads a little-endian binary test-data file and turns it into STDF-style records (MIR, WIR, PIR,
 * PTR, PRR), which it hands to a RecordUser. The file has a 128-byte label area, then one 64-byte
 * item per test, then a 6-byte wafer header, then for each device a 6-byte header followed by one
 * 6-byte result per test. readFile walks these areas in that order. The test map built from the
 * items is shared by every device's results. The converter lambda sets transient options, builds a
 * data store for the output file, runs this reader, rebuilds summaries and saves the result as
 * STDF.
 */
package spry.input;

import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.reader.stdf.FieldReader;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.WIR;
import spry.stdf.converter.ConverterSource;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class Dta881Reader implements DataFileReader, ConverterSource {

    private Logger logger = Logger.getLogger("spry.reader");
    /**
     * Receives every record in file order; only the MIR send checks it for null, so it must be set
     * through addRecordUser before readFile reaches the wafer and device data.
     */
    private RecordUser recordUser = null;

    @Override
    public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter() {
        // inp is the source file; stdf may be null, a directory or a file, and in the first two
        // cases becomes the input's base name plus ".stdf", placed in the input's directory or in
        // that directory.
        return (inp, stdf) -> {
            // first generate the data file
            String defaultName = new StringBuilder(String.valueOf(FileUtils.getBaseName(inp))).append(".stdf").toString();
            if (stdf == null) {
                stdf = new File(inp.getParentFile(), defaultName);
            } else if (stdf.isDirectory()) {
                File outputDir = stdf;
                stdf = new File(outputDir, defaultName);
            }
            DataFile df = new DataFile(stdf);
            Dta881Reader importer = new Dta881Reader();
            // The options are set before the data store is generated and the file is read, so both
            // run with them in force.
            NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Name");
            NewOptionsManager.getInstance().unsetTransientOption("Allow Multiple Tests Per Number");
            NewOptionsManager.getInstance().unsetTransientOption("Force Superseding of Duplicate X/Y Parts");
            NewOptionsManager.getInstance().setTransientOption("Include Original Results of Retested Parts in Counts");
            // The store is created before any bytes are read, so it exists when the importer
            // starts emitting records.
            StdfDataStore dataStore = StdfDataStoreGenerator.generateFromFile(df, importer);
            try (InputStream is = new FileInputStream(inp)) {
                importer.readFile(is, df);
                try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
                    // Summaries are rebuilt before saving so the written STDF contains them.
                    dataStore.recreateSummaries(true);
                    dataStore.save(outputStream, df);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            NewOptionsManager.getInstance().restoreTransientOptions();
            return new Pair<>(df, dataStore);
        };
    }

    @Override
    public void addRecordUser(RecordUser user) {
        this.recordUser = user;
    }

    @Override
    public void readFile(InputStream is, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException {
        BufferedInputStream reader = new BufferedInputStream(is);
        // The header goes out before the label area is parsed, so it precedes the MIR.
        addStdfHeader(recordUser);
        readLabelArea(reader);
    }

    // field lengths in the label area of an 881 data file
    final int date_length = 6;
    final int prog_file_length = 32;
    final int device_length = 10;
    final int operator_length = 10;
    final int lot_length = 10;
    /**
     * The fields through the comment take 6+32+10+10+2+10+26 = 96 bytes of the 128-byte label
     * area.
     */
    final int comment_length = 26;

    private void readLabelArea(BufferedInputStream reader) throws  IOException {
        // create the MIR
        byte[] labelBytes = new byte[128];
        reader.read(labelBytes);

        ByteBuffer bb = ByteBuffer.wrap(labelBytes);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // get the dates
        int year = (int)bb.get() + 1900;
        int month = (int)bb.get() + 1;
        int day = (int)bb.get() + 1;
        int hour = (int)bb.get();
        int minute = (int)bb.get();
        int second = (int)bb.get();
        // The formatted string matches the parse pattern; if parsing fails, the setup and start
        // dates stay unset and reading continues.
        String dateStr = String.format("%02d/%02d/%04d %02d:%02d:%02d", month, day, year, hour, minute, second);
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        MIR mir = new MIR();
        try {
            mir.setSetupDate(df.parse(dateStr));
            mir.setStartDate(mir.getSetupDate());
        } catch (ParseException pex) {
            pex.printStackTrace();
        }

        // These strings sit at offsets 6, 38 and 48; the lot follows two skipped bytes at offset
        // 60, and the comment runs from 70 to 95.
        mir.setJob_nam(FieldReader.readFixedLengthString(bb, prog_file_length));     // "Program File"
        mir.setPart_typ(FieldReader.readFixedLengthString(bb, device_length));   // "Device"
        mir.setOper_nam(FieldReader.readFixedLengthString(bb, operator_length));  // "Operator"
        // two bytes that are not used
        bb.get();
        bb.get();
        mir.setLot_id(FieldReader.readFixedLengthString(bb, lot_length));
        String comment = FieldReader.readFixedLengthString(bb, comment_length);
        mir.setUser_txt(comment);
        // The test count is at offset 102 and the logged quantity at 106, both unsigned
        // little-endian shorts; the short at 108 is read and discarded.
        bb.position(102);
        int testCount = FieldReader.readUnsignedShort(bb);
        bb.position(106);
        int loggedQuantity = FieldReader.readUnsignedShort(bb);
        FieldReader.readUnsignedShort(bb);
        // report the MIR first, then get the tests
        if (recordUser != null) {
            recordUser.processRecord(mir, -1L);
        }
        // The test item area starts right after the 128 label bytes.
        Map<Integer, Test> tests = readTestItemArea(reader, testCount);
        // read the data and record it
        readTestDataArea(reader, tests, loggedQuantity);
    }

    /**
     * Builds one ParametricTest per 64-byte item, keyed by test number; only the first 56 bytes of
     * each item are parsed.
     */
    private Map<Integer, Test> readTestItemArea(BufferedInputStream reader, int testCount)
        throws IOException {
        byte[] testBytes = new byte[64];
        Map<Integer, Test> newTests = Maps.newHashMap();
        for (int i = 0; i < testCount; i++) {
            reader.read(testBytes);
            ByteBuffer bb = ByteBuffer.wrap(testBytes);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Masking gives a test number from 0 to 255; a repeated number replaces the earlier
            // entry in the map.
            int testNumber = bb.get() & 0xFF;
            StringBuilder name = new StringBuilder();
            bb.get();
            FieldReader.readUnsignedShort(bb);
            short beCondition = FieldReader.readUnsignedByte(bb);
            FieldReader.readUnsignedByte(bb);
            String limitItemName = FieldReader.readFixedLengthString(bb, 6).trim();
            name.append(limitItemName);
            // Only the first character of the two-byte unit field is kept.
            String limitUnit = FieldReader.readFixedLengthString(bb,2).substring(0,1);
            float value = bb.getFloat();
            // two values that are not used
            bb.getFloat();
            bb.getFloat();
            String bias1Name = FieldReader.readFixedLengthString(bb, 4).trim();
            String bias1Unit = FieldReader.readFixedLengthString(bb, 2).substring(0,1);
            float bias1Value = bb.getFloat();
            if (!bias1Name.isEmpty()) {
                // A bias that has a name is appended with its value and unit, so limit "VF" with
                // bias "IF", 0.01 and "m" gives "VF_IF0.01m".
                name.append("_").append(bias1Name).append(bias1Value).append(bias1Unit);
            }
            String bias2Name = FieldReader.readFixedLengthString(bb, 4).trim();
            String bias2Unit = FieldReader.readFixedLengthString(bb, 2).substring(0,1);
            float bias2Value = bb.getFloat();
            if (!bias2Name.isEmpty()) {
                name.append("_").append(bias2Name).append(bias2Value).append(bias2Unit);
            }
            // third bias, not part of the test name
            FieldReader.readFixedLengthString(bb, 4).trim();
            FieldReader.readFixedLengthString(bb, 2).substring(0,1);
            bb.getFloat();
            // create a test item
            ParametricTest test = new ParametricTest(testNumber, name.toString());
            // Each test gets only one limit: with bit 0x10 set the value is a low limit, otherwise
            // a high limit, and the other limit is null.
            boolean isLower = (beCondition & 0x10) != 0; // check this bit and if non-zero it means there's a LOW limit
            if (isLower) {
                test.setLowLimit(value);
                test.setHighLimit((Float)null);
            } else {
                test.setHighLimit(value);
                test.setLowLimit((Float)null);
            }
            test.setUnit(limitUnit);
            newTests.put(testNumber, test);
        }
        return newTests;
    }

    private void readTestDataArea(BufferedInputStream reader, Map<Integer, Test> tests, int loggedQty)
        throws IOException {
        readWafer(reader, tests, loggedQty);
    }

    /**
     * The header's byte 0 and bytes 4–5 are ignored; byte 1 is the wafer id and bytes 2–3 are the
     * device count.
     */
    private int readWafer(BufferedInputStream reader, Map<Integer, Test> tests, int loggedQty)
        throws IOException {
        byte[] wbytes = new byte[6];
        reader.read(wbytes);
        ByteBuffer bb = ByteBuffer.wrap(wbytes);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.get();
        byte waferId = bb.get();
        int waferDevices = FieldReader.readUnsignedShort(bb);
        // a device count of 0 means all logged devices follow
        if (waferDevices > 0) {
            WIR wir = new WIR();
            // The id byte is signed, so it is written in decimal and may be negative.
            wir.setWafer_id(Byte.toString(waferId));
            recordUser.processRecord(wir, -1L);
        }
        // Only one wafer header is read; its device count, or the label's logged quantity when
        // that count is 0, sets how many devices follow.
        int retCount = readDevices(reader, tests, waferDevices == 0 ? loggedQty : waferDevices);
        return retCount;
    }

    private int readDevices(BufferedInputStream reader, Map<Integer, Test> tests, int loggedQty)
            throws IOException {
        int i = 0;
        // only parse out the device header, the test results that follow it
        //  are processed by the test data reader
        byte[] deviceInfo = new byte[6];
        ByteBuffer bb = ByteBuffer.wrap(deviceInfo);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The buffer is reused, so its position is reset to 2 each time, which skips bytes 0–1;
        // bytes 2–3 are the part id and bytes 4–5 the bin.
        for (i = 0; i < loggedQty; i++) {
            reader.read(deviceInfo);
            bb.position(2);
            String partId = Integer.toString(FieldReader.readUnsignedShort(bb));
            int bin = FieldReader.readUnsignedShort(bb);
            PIR pir = new PIR();
            pir.setHead_num((short)1);
            pir.setSite_num((short)1);
            // Each device emits a PIR, then its PTRs, then its PRR.
            recordUser.processRecord(pir, -1L);
            int resultsCount = readTestResults(reader, tests);
            addPRR(partId, bin, resultsCount);
        }
        return(i);
    }

    private int readTestResults(BufferedInputStream reader, Map<Integer, Test> tests)
        throws IOException {
        byte[] testInfo = new byte[6];
        ByteBuffer bb = ByteBuffer.wrap(testInfo);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int i = 0;
        // Exactly one result is read per entry in the test map; byte 0 is the test number, byte 1
        // is skipped and bytes 2–5 are the float result.
        for (i = 0; i < tests.size(); i++) {
            reader.read(testInfo);
            bb.position(0);
            short testNum = FieldReader.readUnsignedByte(bb);
            // The looked-up test is used without a null check, so every result's test number must
            // match a test item.
            Test test = tests.get((int)testNum);
            bb.get();
            float result = bb.getFloat();
            PTR ptr = new PTR();
            ptr.setTest(test);
            ptr.setTest_num(test.getNumber());
            ptr.setTest_txt(test.getName());
            if (test.getHighLimit() != null) {
                ptr.setHi_limit(test.getHighLimit());
            } else {
                ptr.setNoHighLimit(true);
            }
            if (test.getLowLimit() != null) {
                ptr.setLo_limit(test.getLowLimit());
            } else {
                ptr.setNoLowLimit(true);
            }
            ptr.setUnits(test.getUnit());
            ptr.setResult(result);
            ptr.setSite_num((short)1);
            ptr.setHead_num((short)1);
            // The comparisons are strict, so with a low limit of 1.0 a result of 0.9 fails and 1.0
            // passes.
            if ((ptr.getTest().getLowLimit() != null && ptr.getResult() < ptr.getTest().getLowLimit()) ||
                    (ptr.getTest().getHighLimit() != null && ptr.getResult() > ptr.getTest().getHighLimit())) {
                ptr.setTestFailed(true);
            } else {
                ptr.setTestFailed(false);
            }
            recordUser.processRecord(ptr, -1L);
        }
        // Always equals the number of tests, which addPRR records as the part's test count.
        return i;
    }

    private void addPRR(String id, int bin, int results) {
        PRR prr = new PRR();
        prr.setHead_num((short)1);
        prr.setSite_num((short)1);
        // -32768 is the STDF value for an unknown coordinate, since this data carries no X/Y.
        prr.setX_coord((short)-32768);
        prr.setY_coord((short)-32768);
        prr.setPart_id(id);
        // Bins 0 and 1 count as passing and any higher bin as failed; the same bin is used as both
        // the hard and the soft bin.
        prr.setPartFailed(bin > 1);
        prr.setHard_bin(bin);
        prr.setSoft_bin(bin);
        prr.setNum_test(results);
        recordUser.processRecord(prr, -1L);
    }

    @Override
    public void abortReading() {
    }
}
