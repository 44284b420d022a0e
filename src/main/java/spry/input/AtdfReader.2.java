/*
 * Converts an ATDF text file into STDF record objects and writes them out as an STDF file.
 * createDataFromAtdf chooses the output path and forces the "Save All Test Info In Every Record"
 * option on; getDataStoreFromAtdf then builds a reader and a generated StdfDataStore, runs
 * readFile, rebuilds summaries and saves the store. readFile reads line by line and dispatches on
 * the three-letter tag to a readXxx method, which splits the rest on '|', fills a record by field
 * position through the getShort/getInt/getFloat/getLongFromTime helpers and hands it to
 * recordUser. Three test tables persist across records, so parametric, multiple-parametric and
 * functional records that share a test number and name point at one Test object.
 */
package spry.input;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.MultipleParametricTest;
import spry.model.test.ParametricTest;
import spry.model.util.BitArray;
import spry.reader.stdf.ATR;
import spry.reader.stdf.BPS;
import spry.reader.stdf.DTR;
import spry.reader.stdf.EPS;
import spry.reader.stdf.FAR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.GDR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PGR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PMR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.RDR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

/**
 * Serves as both the data source and the DataFileReader for one conversion; each instance holds
 * the test tables and the record sink for a single input file.
 */
public class AtdfReader extends AbstractDataSource implements DataFileReader {

  /**
   * Used only by getOrMakeTest to warn when a record with an empty test name cannot be matched to
   * exactly one known test.
   */
  private Logger logger = Logger.getLogger("spry.input");
  
  /**
   * Returns the new STDF DataFile paired with the filled store, or null when the conversion
   * throws. The option is switched on before conversion and given back its earlier value once
   * getDataStoreFromAtdf returns.
   */
  public static Pair<DataFile, DataStore> createDataFromAtdf(File inp, File stdf) {

    // Output naming: with no stdf argument the file goes beside the input, with a directory
    // argument it goes inside that directory, and any other File is used as given. In the first
    // two cases the name is FileUtils.getBaseName of the input followed by ".stdf".
    String defaultName = FileUtils.getBaseName(inp) + ".stdf";
    if (stdf == null) {
      stdf = new File(inp.getParentFile(), defaultName);
    }
    else if (stdf.isDirectory()) {
      File outputDir = stdf;
      stdf = new File(outputDir, defaultName);
    }

    // The current value is read first so it can be put back after the conversion.
    boolean originalSaveAll = NewOptionsManager.getInstance()
        .optionIsTrue("Save All Test Info In Every Record");
    
    //  Override option so that we save all test information in every record
    NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record",
        Boolean.TRUE);
    
    Pair<DataFile, DataStore> output = null;
    
    try {
      output = getDataStoreFromAtdf(inp, stdf);
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    
    //  Reset option to original value
    NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record",
        originalSaveAll);

    return output;
  }

  /**
   * Runs the whole conversion for one input and writes the STDF output to stdf, overwriting it.
   * Any exception while reading or saving is printed and turns into a null return, so callers must
   * check for null.
   */
  public static Pair<DataFile, DataStore> getDataStoreFromAtdf(File inp, File stdf)
      throws Exception {
    AtdfReader reader = new AtdfReader();
    // sourceFileName and dfEx are set before the store is generated because both the reader and
    // dfEx are passed to the generator.
    reader.sourceFileName = inp.getName();
    reader.dfEx = new DataFile(inp);
    //  Insure that the generated StdfDataStore looks like a StdfDataStore
    //  'created' from an STDF
    reader.dataStore = StdfDataStoreGenerator.generateFromFile(reader.dfEx, reader);

    // readFile hands every record to recordUser, which is set only through addRecordUser; the
    // reader is passed to the generator above before readFile runs here.
    try (InputStream is = new FileInputStream(inp);) {
      reader.readFile(is, reader.dfEx);
      try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
        // Summaries are rebuilt from the records just read before the save, so the written file
        // carries summaries that match the data.
        reader.dataStore.recreateSummaries(true);
        reader.dataStore.save(outputStream, reader.dfEx);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    // Reached only when reading and saving both succeeded; the catch above returns before this
    // restore.
    NewOptionsManager.getInstance().restoreTransientOptions();
    // The returned DataFile refers to the written STDF file, not to the ATDF input, and uses the
    // file's own name.
    DataFile outputDf = new DataFile(stdf, stdf.getName());
    return new Pair<DataFile, DataStore>(outputDf, reader.dataStore);
  }
  
  public AtdfReader() {
  }

  
  /**
   * Passed as the record number for GDR records only; it starts at 1 and nothing here changes it,
   * while every other record type is passed -1.
   */
  int recordNumber = 1;
  String sourceFileName;
  StdfDataStore dataStore;
  /**
   * Receives each record built from the input; it must be set before readFile or the first record
   * fails.
   */
  RecordUser recordUser;
  DataFile dfEx;
  
  @Override
  public void addRecordUser(RecordUser user) {
    recordUser = user;
  }

  /**
   * Reads the stream as text lines and turns each recognised line into one record, so records
   * reach recordUser in file order. Lines are trimmed, lines shorter than three characters are
   * skipped, and tags with no case below are ignored without error. NumberFormatException from
   * getShort is not caught here and ends the read.
   */
  @Override
  public void readFile(InputStream is, DataFile file)
      throws IOException, InvalidKeyException, TooManyErrorsException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is));) {

      
      recordLoop:
      while (reader.ready()) {
        String line = reader.readLine();
        if (line == null) break;
        line = line.trim();
        if (line.length() < 3) continue recordLoop;
        
        // The record body starts after the three-letter tag and the one character that follows it;
        // a line of exactly four characters gives an empty body. For a line "PIR:1|2" the tag is
        // "PIR" and the body is "1|2".
        String data = line.length() > 4 ? line.substring(4) : "";
        
        // The tag is the first three characters, matched case-sensitively against the record
        // names.
        switch (line.substring(0,3)) {
          case "ATR":
            readAtr(data);
            break;
          case "BPS":
            readBps(data);
            break;
          case "DTR":
            readDtr(data);
            break;
          case "EPS":
            readEps(data);
            break;
          case "FAR":
            readFar(data);
            break;
          case "FTR":
            readFtr(data);
            break;
          case "GDR":
            readGdr(data);
            break;
          case "HBR":
            readHbr(data);
            break;
          case "MIR":
            readMir(data);
            break;
          case "MPR":
            readMpr(data);
            break;
          case "MRR":
            readMrr(data);
            break;
          case "PCR":
            readPcr(data);
            break;
          case "PGR":
            readPgr(data);
            break;
          case "PIR":
            readPir(data);
            break;
          case "PLR":
            readPlr(data);
            break;
          case "PMR":
            readPmr(data);
            break;
          case "PRR":
            readPrr(data);
            break;
          case "PTR":
            readPtr(data);
            break;
          case "RDR":
            readRdr(data);
            break;
          case "SBR":
            readSbr(data);
            break;
          case "SDR":
            readSdr(data);
            break;
          case "TSR":
            readTsr(data);
            break;
          case "WCR":
            readWcr(data);
            break;
          case "WIR":
            readWir(data);
            break;
          case "WRR":
            readWrr(data);
            break;
        }
      }
    }
  }

  /**
   * Only the first '|'-separated field becomes the text, so any text after a '|' in the line is
   * dropped.
   */
  private void readDtr(String data) {
    String[] fields = data.split("\\|");
    DTR dtr = new DTR();
    dtr.setText_dat(fields[0]);
    recordUser.processRecord(dtr, -1);
  }

  /**
   * Builds a generic data record whose fields each carry a one-letter type code followed by the
   * value. Example: "U12|Thello|F1.5" gives values [(short)12, "hello", 1.5f] and a field count of
   * 3. A code with no case leaves its slot null but still counts toward the field count.
   */
  private void readGdr(String data) {
    String[] fields = data.split("\\|");
    GDR gdr = new GDR();
    Object[] values = new Object[fields.length];
    for (int i=0; i<fields.length; i++) {
      String label = fields[i].substring(0, 1);
      String value = fields[i].substring(1);
      
      // B is read as long, D as double, F as float, L as int, T kept as text, X and Y as BitArray,
      // and I, M, N, S and U all as short.
      switch (label) {
        case "B":
          values[i] = getLong(value);
          break;
        case "D":
          values[i] = getDouble(value);
          break;
        case "F":
          values[i] = getFloat(value);
          break;
        case "I":
          values[i] = getShort(value);
          break;
        case "L":
          values[i] = getInt(value);
          break;
        case "M":
          values[i] = getShort(value);
          break;
        case "N":
          values[i] = getShort(value);
          break;
        case "S":
          values[i] = getShort(value);
          break;
        case "T":
          values[i] = value;
          break;
        case "U":
          values[i] = getShort(value);
          break;
        case "X":
          values[i] = getBitArray(value);
          break;
        case "Y":
          values[i] = getBitArray(value);
          break;
      }
    }
    gdr.setValues(values);
    gdr.setFld_cnt(fields.length);
    recordUser.processRecord(gdr, recordNumber);
  }

  /**
   * The body is ignored; the record carries no fields.
   */
  private void readEps(String data) {
    EPS eps = new EPS();
    recordUser.processRecord(eps, -1);
  }

  /**
   * Only the first field is used as the sequence name.
   */
  private void readBps(String data) {
    String[] fields = data.split("\\|");
    BPS bps = new BPS();
    bps.setSeq_name(fields[0]);
    recordUser.processRecord(bps, -1);
  }

  /**
   * Fills a multiple-result parametric record by field position. String.split drops trailing empty
   * strings, so empty fields at the end of a line are never visited and leave those setters
   * uncalled. Positions 13 to 16 have no case and are skipped.
   */
  private void readMpr(String data) {
    String[] fields = data.split("\\|");
    MPR mpr = new MPR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          mpr.setTest_num(getLong(fields[i]));
          break;
        case 1:
          mpr.setHead_num(getShort(fields[i]));
          break;
        case 2:
          mpr.setSite_num(getShort(fields[i]));
          break;
        case 3:
          readStatesArray(mpr, fields[i]);
          break;
        case 4:
          readResultsArray(mpr, fields[i]);
          break;
        case 5:
          // Pass/fail code: A marks a pass against alternate limits, F a failure, P a pass and an
          // empty field the invalid pass/fail state; any other value changes nothing.
          if (fields[i].equals("A")) mpr.setPassedAlternateLimits(true);
          else if (fields[i].equals("F")) mpr.setTestFailed(true);
          else if (fields[i].equals("P")) mpr.setTestFailed(false);
          else if (fields[i].isEmpty()) mpr.setTestFailedInvalid(true);
          break;
        case 6:
          setMprAlarmFlagValues(mpr, fields[i]);
          break;
        case 7:
          mpr.setTest_txt(fields[i]);
          break;
        case 8:
          mpr.setAlarm_id(fields[i]);
          break;
        case 9:
          // A field containing H clears the high-limit-equal pass flag; only when there is no H is
          // L checked for the low-limit flag.
          if (fields[i].contains("H")) mpr.setResultEqualHighLimitPass(false);
          else if (fields[i].contains("L")) mpr.setResultEqualLowLimitPass(false);
          break;
        case 10:
          mpr.setUnits(fields[i]);
          break;
        case 11:
          mpr.setLo_limit(getFloat(fields[i]));
          break;
        case 12:
          mpr.setHi_limit(getFloat(fields[i]));
          break;
        case 17:
          mpr.setC_resfmt(fields[i]);
          break;
        case 18:
          mpr.setC_llmfmt(fields[i]);
          break;
        case 19:
          mpr.setC_hlmfmt(fields[i]);
          break;
        case 20:
          mpr.setLo_spec(getFloat(fields[i]));
          break;
        case 21:
          mpr.setHi_spec(getFloat(fields[i]));
          break;
        case 22:
          mpr.setRes_scal(getShort(fields[i]));
          break;
        case 23:
          mpr.setLlm_scal(getShort(fields[i]));
          break;
        case 24:
          mpr.setHlm_scal(getShort(fields[i]));
          break;
      }
    }
    
    // Done after the loop because the lookup needs both the test number and the test text, which
    // may come from any parsed field.
    mpr.setTest(
        getOrMakeTest(mpr.getTest_num(),
                      mpr.getTest_txt(),
                      multiTests,
                      (num, name) -> new MultipleParametricTest(num, name)));
    recordUser.processRecord(mpr, -1);
  }
  
  /**
   * Each character other than a comma is read as one hexadecimal digit. Example: "1,A,3" gives [1,
   * 10, 3], and "10" gives [1, 0] since each digit is its own entry. A character that is not a hex
   * digit is stored as -1, which is what Character.digit returns.
   */
  private void readStatesArray(MPR mpr, String value) {
    int used = 0;
    short[] stats = new short[value.length()];
    
    for (int i=0; i<value.length(); i++) {
      char c = value.charAt(i);
      if (c != ',') {
        stats[used] = (short)Character.digit(c, 16);
        used++;
      }
    }
    
    // The array was sized to the whole string including commas; for "1,A,3" it holds 5 slots with
    // 3 used, so it is copied down to 3.
    if (used < stats.length) {
      short[] newStats = new short[used];
      for (int j=0; j<used; j++) {
        newStats[j] = stats[j];
      }
      stats = newStats;
    }
    
    mpr.setRtn_stat(stats);
  }

  /**
   * The count is the number of comma-separated values, each parsed with getFloat. An empty field
   * still splits to one empty string, giving a count of 1 with a result of 0.
   */
  private void readResultsArray(MPR mpr, String value) {
    String[] results = value.split(",");
    mpr.setRslt_cnt(results.length);
    for (int i=0; i<results.length; i++) {
      mpr.setResultN(i, getFloat(results[i]));
    }
  }
  
  /**
   * Each letter found anywhere in the field sets its flag; letters not listed are ignored and
   * flags are only ever set, never cleared.
   */
  private void setMprAlarmFlagValues(MPR ptr, String values) {
    if (values.contains("A")) ptr.setAlarm(true);
    if (values.contains("D")) ptr.setDriftError(true);
    if (values.contains("H")) ptr.setAboveHighLimit(true);
    if (values.contains("L")) ptr.setBelowLowLimit(true);
    if (values.contains("N")) ptr.setTestNotExecuted(true);
    if (values.contains("O")) ptr.setOscillationDetected(true);
    if (values.contains("S")) ptr.setScaleError(true);
    if (values.contains("T")) ptr.setTimeout(true);
    if (values.contains("U")) ptr.setResultNotReliable(true);
    if (values.contains("X")) ptr.setTestAborted(true);
  }

  /**
   * Fills a functional test record by field position; positions without a field keep the FTR
   * defaults.
   */
  private void readFtr(String data) {
    String[] fields = data.split("\\|");
    FTR ftr = new FTR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          ftr.setTest_num(getLong(fields[i]));
          break;
        case 1:
          ftr.setHead_num(getShort(fields[i]));
          break;
        case 2:
          ftr.setSite_num(getShort(fields[i]));
          break;
        case 3:
          // Only F marks a failure; any other value, including an empty field, marks a pass.
          if (fields[i].equals("F")) ftr.setTestFailed(true);
          else ftr.setTestFailed(false);
          break;
        case 4:
          setFtrAlarmFlagValues(ftr, fields[i]);
          break;
        case 5:
          ftr.setVect_nam(fields[i]);
          break;
        case 6:
          ftr.setTime_set(fields[i]);
          break;
        case 7:
          ftr.setCycl_cnt(getLong(fields[i]));
          break;
        case 8:
          ftr.setRel_vadr(getLong(fields[i]));
          break;
        case 9:
          ftr.setRept_cnt(getLong(fields[i]));
          break;
        case 10:
          ftr.setNum_fail(getLong(fields[i]));
          break;
        case 11:
          ftr.setXfail_ad(getInt(fields[i]));
          break;
        case 12:
          ftr.setYfail_ad(getInt(fields[i]));
          break;
        case 13:
          ftr.setVect_off(getShort(fields[i]));
          break;
        case 14:
          // Index and status lists are comma-separated; getIntArray and getShortArray give an
          // empty array for an empty field.
          ftr.setRtn_indx(getIntArray(fields[i]));
          break;
        case 15:
          ftr.setRtn_stat(getShortArray(fields[i]));
          break;
        case 16:
          ftr.setPgm_indx(getIntArray(fields[i]));
          break;
        case 17:
          ftr.setPgm_stat(getShortArray(fields[i]));
          break;
        case 18:
          ftr.setFail_pin(getBitArray(fields[i]));
          break;
        case 19:
          ftr.setOp_code(fields[i]);
          break;
        case 20:
          ftr.setTest_txt(fields[i]);
          break;
        case 21:
          ftr.setAlarm_id(fields[i]);
          break;
        case 22:
          ftr.setRslt_txt(fields[i]);
          break;
        case 23:
          ftr.setPatg_num(getShort(fields[i]));
          break;
        case 24:
          ftr.setSpin_map(getBitArray(fields[i]));
          break;
      }
    }

    // Functional tests are matched in their own table, so the same number and name can also exist
    // as a parametric test without sharing a Test object.
    ftr.setTest(
        getOrMakeTest(ftr.getTest_num(),
                      ftr.getTest_txt(),
                      functionalTests,
                      (num, name) -> new FunctionalTest(num, name)));
    recordUser.processRecord(ftr, -1);
  }
  
  /**
   * Accepts the alarm letters A, N, T, U and X; other letters in the field have no effect.
   */
  private void setFtrAlarmFlagValues(FTR ptr, String values) {
    if (values.contains("A")) ptr.setAlarm(true);
    if (values.contains("N")) ptr.setTestNotExecuted(true);
    if (values.contains("T")) ptr.setTimeout(true);
    if (values.contains("U")) ptr.setResultNotReliable(true);
    if (values.contains("X")) ptr.setTestAborted(true);
  }

  /**
   * Each table maps (test number, test name) to the one Test object reused by later records of
   * that kind; the tree-based tables keep rows sorted by number and names sorted within a row.
   */
  Table<Long, String, MultipleParametricTest> multiTests = TreeBasedTable.create();
  Table<Long, String, FunctionalTest> functionalTests = TreeBasedTable.create();
  Table<Long, String, ParametricTest> parametricTests = TreeBasedTable.create();
  
  /**
   * Fills a parametric record by field position in the same way as readMpr, but with a single
   * result at position 3 and everything after it shifted down.
   */
  private void readPtr(String data) {
    String[] fields = data.split("\\|");
    PTR ptr = new PTR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          ptr.setTest_num(getLong(fields[i]));
          break;
        case 1:
          ptr.setHead_num(getShort(fields[i]));
          break;
        case 2:
          ptr.setSite_num(getShort(fields[i]));
          break;
        case 3:
          ptr.setResult(getFloat(fields[i]));
          break;
        case 4:
          // Same pass/fail mapping as for MPR: A alternate-limit pass, F fail, P pass, empty the
          // invalid state.
          if (fields[i].equals("A")) ptr.setPassedAlternateLimits(true);
          else if (fields[i].equals("F")) ptr.setTestFailed(true);
          else if (fields[i].equals("P")) ptr.setTestFailed(false);
          else if (fields[i].isEmpty()) ptr.setTestFailedInvalid(true);
          break;
        case 5:
          setPtrAlarmFlagValues(ptr, fields[i]);
          break;
        case 6:
          ptr.setTest_txt(fields[i]);
          break;
        case 7:
          ptr.setAlarm_id(fields[i]);
          break;
        case 8:
          if (fields[i].contains("H")) ptr.setResultEqualHighLimitPass(false);
          else if (fields[i].contains("L")) ptr.setResultEqualLowLimitPass(false);
          break;
        case 9:
          ptr.setUnits(fields[i]);
          break;
        case 10:
          ptr.setLo_limit(getFloat(fields[i]));
          break;
        case 11:
          ptr.setHi_limit(getFloat(fields[i]));
          break;
        case 12:
          ptr.setC_resfmt(fields[i]);
          break;
        case 13:
          ptr.setC_llmfmt(fields[i]);
          break;
        case 14:
          ptr.setC_hlmfmt(fields[i]);
          break;
        case 15:
          ptr.setLo_spec(getFloat(fields[i]));
          break;
        case 16:
          ptr.setHi_spec(getFloat(fields[i]));
          break;
        case 17:
          ptr.setRes_scal(getShort(fields[i]));
          break;
        case 18:
          ptr.setLlm_scal(getShort(fields[i]));
          break;
        case 19:
          ptr.setHlm_scal(getShort(fields[i]));
          break;
      }
    }

    // Run after all fields so the test number and text are final before the lookup.
    ptr.setTest(
        getOrMakeTest(ptr.getTest_num(),
                      ptr.getTest_txt(),
                      parametricTests,
                      (num, name) -> new ParametricTest(num, name)));
    recordUser.processRecord(ptr, -1);
  }
  
  /**
   * Finds the shared Test for a number and name in the given table, creating and storing one
   * through makeNew when the pair is new. An empty name is resolved by number alone: it only
   * succeeds when exactly one name is known for that number, otherwise a warning is logged and
   * null is returned.
   */
  private <T extends Test> T getOrMakeTest(
      long num, String name,
      Table<Long, String, T> existing,
      BiFunction<Long, String, T> makeNew) {
    
    T test = null;
    
    // Example: if test 100 was seen earlier as "VDD", an empty name for 100 reuses that object; if
    // 100 is known as both "VDD" and "IDD", or not known at all, the result is null.
    if (name != null && name.isEmpty()) {
      Map<String, T> numTests = existing.row(num);
      if (numTests.isEmpty())
        logger.warning("Empty test name for test " + num);
      else if (numTests.size() > 1)
        logger.warning("Multiple test names found for test " + num
            + " and new PTR has no test name");
      else {     
        // The row holds exactly one entry here, so its single value is the match.
        test = numTests.values().iterator().next();
      }
      
    }
    else {
      // Any other name, including null, is matched on the exact (number, name) pair, so a
      // different name under the same number gets its own Test.
      test = existing.get(num, name);    
      if (test == null) {   
        test = makeNew.apply(num, name);

        existing.put(num, name, test);
      }
    }
    
    return test;
  }
  
  /**
   * Same letter set and meanings as setMprAlarmFlagValues, applied to a PTR.
   */
  private void setPtrAlarmFlagValues(PTR ptr, String values) {
    if (values.contains("A")) ptr.setAlarm(true);
    if (values.contains("D")) ptr.setDriftError(true);
    if (values.contains("H")) ptr.setAboveHighLimit(true);
    if (values.contains("L")) ptr.setBelowLowLimit(true);
    if (values.contains("N")) ptr.setTestNotExecuted(true);
    if (values.contains("O")) ptr.setOscillationDetected(true);
    if (values.contains("S")) ptr.setScaleError(true);
    if (values.contains("T")) ptr.setTimeout(true);
    if (values.contains("U")) ptr.setResultNotReliable(true);
    if (values.contains("X")) ptr.setTestAborted(true);
  }

  /**
   * Fills a part result record by field position. All parsing sits in one try block, so a bad
   * field stops the parse at that point and the partly filled PRR is still passed on.
   */
  private void readPrr(String data) {
    String[] fields = data.split("\\|");
    PRR prr = new PRR();

    try {
      for (int i=0; i<fields.length; i++) {
        switch (i) {
          case 0:
            prr.setHead_num(getShort(fields[i]));
            break;
          case 1:
            prr.setSite_num(getShort(fields[i]));
            break;
          case 2:
            prr.setPart_id(fields[i]);
            break;
          case 3:
            prr.setNum_test(getInt(fields[i]));
            break;
          case 4:
            if (fields[i] == null) {
              prr.setPartFailedInvalid(true);
              break;
            }
            else {
              prr.setPartFailedInvalid(false);
              if (fields[i].equals("P")) prr.setPartFailed(false);
              else if (fields[i].equals("F")) prr.setPartFailed(true);
            }
            break;
          case 5:
            prr.setHard_bin(getInt(fields[i]));
            break;
          case 6:
            prr.setSoft_bin(getInt(fields[i]));
            break;
          case 7:
            prr.setX_coord(getShort(fields[i]));
            break;
          case 8:
            prr.setY_coord(getShort(fields[i]));
            break;
          case 9:
            if (fields[i].equals("I")) prr.setRetestedPartByPartid(true);
            else if (fields[i].equals("C")) prr.setRetestedPartByXY(true);
            break;
          case 10:
            // Only Y sets the abnormal-end flag; other values leave it unset.
            if (fields[i].equals("Y")) {
              prr.setAbnormalTestingEnd(true);
            }
            break;
          case 11:
            prr.setTest_t(getLong(fields[i]));
            break;
          case 12:
            prr.setPart_txt(fields[i]);
            break;
          case 13:
            prr.setPart_fix(fields[i]);
            break;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    recordUser.processRecord(prr, -1);
  }
  

  /**
   * Only the head and site numbers are read; any further fields are ignored.
   */
  private void readPir(String data) {
    String[] fields = data.split("\\|");
    PIR pir = new PIR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          pir.setHead_num(getShort(fields[i]));
          break;
        case 1:
          pir.setSite_num(getShort(fields[i]));
          break;
      }
    }
    recordUser.processRecord(pir, -1);
  }

  /**
   * Fills a test summary record by field position; exec, fail and alarm counts are longs and the
   * timing and sum fields are floats.
   */
  private void readTsr(String data) {
    String[] fields = data.split("\\|");
    TSR tsr = new TSR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          tsr.setHead_num(getShort(fields[i]));
          break;
        case 1:
          tsr.setSite_num(getShort(fields[i]));
          break;
        case 2:
          tsr.setTest_num(getLong(fields[i]));
          break;
        case 3:
          tsr.setTest_nam(fields[i]);
          break;
        case 4:
          tsr.setTest_typ(fields[i]);
          break;
        case 5:
          tsr.setExec_cnt(getLong(fields[i]));
          break;
        case 6:
          tsr.setFail_cnt(getLong(fields[i]));
          break;
        case 7:
          tsr.setAlrm_cnt(getLong(fields[i]));
          break;
        case 8:
          tsr.setSeq_name(fields[i]);
          break;
        case 9:
          tsr.setTest_lbl(fields[i]);
          break;
        case 10:
          tsr.setTest_tim(getFloat(fields[i]));
          break;
        case 11:
          tsr.setTest_min(getFloat(fields[i]));
          break;
        case 12:
          tsr.setTest_max(getFloat(fields[i]));
          break;
        case 13:
          tsr.setTst_sums(getFloat(fields[i]));
          break;
        case 14:
          tsr.setTst_sqrs(getFloat(fields[i]));
          break;
      }
    }
    recordUser.processRecord(tsr, -1);
  }

  private void readPlr(String data) {
    data.split("|");
  }

  /**
   * Fills a wafer result record; the finish time is converted by getLongFromTime, so an
   * unparseable time is stored as 0.
   */
  private void readWrr(String data) {
    String[] fields = data.split("\\|");
    WRR wrr = new WRR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          wrr.setHead_num(getShort(fields[i]));
          break;
        case 1:
          wrr.setFinish_t(getLongFromTime(fields[i]));
          break;
        case 2:
          wrr.setPart_cnt(getLong(fields[i]));
          break;
        case 3:
          wrr.setWafer_id(fields[i]);
          break;
        case 4:
          wrr.setSite_grp(getShort(fields[i]));
          break;
        case 5:
          wrr.setRtst_cnt(getLong(fields[i]));
          break;
        case 6:
          wrr.setAbrt_cnt(getLong(fields[i]));
          break;
        case 7:
          wrr.setGood_cnt(getLong(fields[i]));
          break;
        case 8:
          wrr.setFunc_cnt(getLong(fields[i]));
          break;
        case 9:
          wrr.setFabwf_id(fields[i]);
          break;
        case 10:
          wrr.setFrame_id(fields[i]);
          break;
        case 11:
          wrr.setMask_id(fields[i]);
          break;
        case 12:
          wrr.setUsr_desc(fields[i]);
          break;
        case 13:
          wrr.setExc_desc(fields[i]);
          break;
      }
    }
    recordUser.processRecord(wrr, -1);
  }

  /**
   * Only the first four fields are read: head, start time, site group and wafer id.
   */
  private void readWir(String data) {
    String[] fields = data.split("\\|");
    WIR wir = new WIR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          wir.setHead_num(getShort(fields[i]));
          break;
        case 1:
          wir.setStart_t(getLongFromTime(fields[i]));
          break;
        case 2:
          wir.setSite_grp(getShort(fields[i]));
          break;
        case 3:
          wir.setWafer_id(fields[i]);
          break;
      }
    }
    recordUser.processRecord(wir, -1);
  }

  /**
   * Flat and position fields are kept as text, the sizes as floats and units and centre
   * coordinates as shorts.
   */
  private void readWcr(String data) {
    String[] fields = data.split("\\|");
    WCR wcr = new WCR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          wcr.setWf_flat(fields[i]);
          break;
        case 1:
          wcr.setPos_x(fields[i]);
          break;
        case 2:
          wcr.setPos_y(fields[i]);
          break;
        case 3:
          wcr.setWafr_siz(getFloat(fields[i]));
          break;
        case 4:
          wcr.setDie_ht(getFloat(fields[i]));
          break;
        case 5:
          wcr.setDie_wid(getFloat(fields[i]));
          break;
        case 6:
          wcr.setWf_units(getShort(fields[i]));
          break;
        case 7:
          wcr.setCenter_x(getShort(fields[i]));
          break;
        case 8:
          wcr.setCenter_y(getShort(fields[i]));
          break;
      }
    }
    recordUser.processRecord(wcr, -1);
  }

  /**
   * Fills a pin map record; index and channel type are ints, the names text, head and site shorts.
   */
  private void readPmr(String data) {
    String[] fields = data.split("\\|");
    PMR pmr = new PMR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          pmr.setPmr_indx(getInt(fields[i]));
          break;
        case 1:
          pmr.setChan_typ(getInt(fields[i]));
          break;
        case 2:
          pmr.setChan_nam(fields[i]);
          break;
        case 3:
          pmr.setPhy_nam(fields[i]);
          break;
        case 4:
          pmr.setLog_nam(fields[i]);
          break;
        case 5:
          pmr.setHead_num(getShort(fields[i]));
          break;
        case 6:
          pmr.setSite_num(getShort(fields[i]));
          break;
      }
    }
    recordUser.processRecord(pmr, -1);
  }

  /**
   * The pin index list in position 2 is comma-separated ints.
   */
  private void readPgr(String data) {
    String[] fields = data.split("\\|");
    PGR pgr = new PGR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          pgr.setGrp_indx(getInt(fields[i]));
          break;
        case 1:
          pgr.setGrp_nam(fields[i]);
          break;
        case 2:
          pgr.setPmr_indx(getIntArray(fields[i]));
          break;
      }
    }
    recordUser.processRecord(pgr, -1);
  }

  /**
   * Fills a hardware bin record; the pass/fail field is kept as given text.
   */
  private void readHbr(String data) {
    String[] fields = data.split("\\|");
    HBR hbr = new HBR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          hbr.setHead_num(getShort(fields[i]));
          break;
        case 1:
          hbr.setSite_num(getShort(fields[i]));
          break;
        case 2:
          hbr.setHbin_num(getInt(fields[i]));
          break;
        case 3:
          hbr.setHbin_cnt(getLong(fields[i]));
          break;
        case 4:
          hbr.setHbin_pf(fields[i]);
          break;
        case 5:
          hbr.setHbin_nam(fields[i]);
          break;
      }
    }
    recordUser.processRecord(hbr, -1);
  }

  /**
   * The single field is a comma-separated list of retest bin numbers.
   */
  private void readRdr(String data) {
    String[] fields = data.split("\\|");
    RDR rdr = new RDR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          rdr.setRtst_bin(getIntArray(fields[i]));
          break;
      }
    }
    recordUser.processRecord(rdr, -1);
  }

  /**
   * Fills a software bin record with the same layout as readHbr.
   */
  private void readSbr(String data) {
    String[] fields = data.split("\\|");
    SBR hbr = new SBR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          hbr.setHead_num(getShort(fields[i]));
          break;
        case 1:
          hbr.setSite_num(getShort(fields[i]));
          break;
        case 2:
          hbr.setSbin_num(getInt(fields[i]));
          break;
        case 3:
          hbr.setSbin_cnt(getLong(fields[i]));
          break;
        case 4:
          hbr.setSbin_pf(fields[i]);
          break;
        case 5:
          hbr.setSbin_nam(fields[i]);
          break;
      }
    }
    recordUser.processRecord(hbr, -1);
  }

  /**
   * Only position 1 is read as the version; position 0 is not used.
   */
  private void readFar(String data) {
    String[] fields = data.split("\\|");
    FAR far = new FAR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 1:
          far.setStdf_ver(getShort(fields[i]));
          break;
      }
    }
    recordUser.processRecord(far, -1);
  }

  /**
   * Fills the master information record by field position; setup and start times go through
   * getLongFromTime, station number through getShort and burn-in time through getInt, with the
   * rest kept as text.
   */
  private void readMir(String data) {
    String[] fields = data.split("\\|");
    MIR mir = new MIR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          mir.setLot_id(fields[i]);
          break;
        case 1:
          mir.setPart_typ(fields[i]);
          break;
        case 2:
          mir.setJob_nam(fields[i]);
          break;
        case 3:
          mir.setNode_nam(fields[i]);
          break;
        case 4:
          mir.setTstr_typ(fields[i]);
          break;
        case 5:
          mir.setSetup_t(getLongFromTime(fields[i]));
          break;
        case 6:
          mir.setStart_t(getLongFromTime(fields[i]));
          break;
        case 7:
          mir.setOper_nam(fields[i]);
          break;
        case 8:
          mir.setMode_cod(fields[i]);
          break;
        case 9:
          mir.setStat_num(getShort(fields[i]));
          break;
        case 10:
          mir.setSblot_id(fields[i]);
          break;
        case 11:
          mir.setTest_cod(fields[i]);
          break;
        case 12:
          mir.setRtst_cod(fields[i]);
          break;
        case 13:
          mir.setJob_rev(fields[i]);
          break;
        case 14:
          mir.setExec_typ(fields[i]);
          break;
        case 15:
          mir.setExec_ver(fields[i]);
          break;
        case 16:
          mir.setProt_cod(fields[i]);
          break;
        case 17:
          mir.setCmod_cod(fields[i]);
          break;
        case 18:
          mir.setBurn_tim(getInt(fields[i]));
          break;
        case 19:
          mir.setTst_temp(fields[i]);
          break;
        case 20:
          mir.setUser_txt(fields[i]);
          break;
        case 21:
          mir.setAux_file(fields[i]);
          break;
        case 22:
          mir.setPkg_typ(fields[i]);
          break;
        case 23:
          mir.setFamly_id(fields[i]);
          break;
        case 24:
          mir.setDate_cod(fields[i]);
          break;
        case 25:
          mir.setFacil_id(fields[i]);
          break;
        case 26:
          mir.setFloor_id(fields[i]);
          break;
        case 27:
          mir.setProc_id(fields[i]);
          break;
        case 28:
          mir.setOper_frq(fields[i]);
          break;
        case 29:
          mir.setSpec_nam(fields[i]);
          break;
      }
    }
    recordUser.processRecord(mir, -1);
  }

  /**
   * Position 0 is the modification time, converted through getLongFromTime, and position 1 the
   * command line.
   */
  private void readAtr(String data) {
    String[] fields = data.split("\\|");
    ATR atr = new ATR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          atr.setMod_tim(getLongFromTime(fields[i]));
          break;
        case 1:
          atr.setCmd_line(fields[i]);
          break;
      }
    }
    recordUser.processRecord(atr, -1);
  }

  /**
   * Fills a site description record; site numbers in position 2 are a comma-separated short list,
   * and positions 3 to 18 are type and id text pairs.
   */
  private void readSdr(String data) {
    String[] fields = data.split("\\|");
    SDR sdr = new SDR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          sdr.setHead_num(getShort(fields[i]));
          break;
        case 1:
          sdr.setSite_grp(getShort(fields[i]));
          break;
        case 2:
          sdr.setSite_num(getShortArray(fields[i]));
          break;
        case 3:
          sdr.setHand_typ(fields[i]);
          break;
        case 4:
          sdr.setHand_id(fields[i]);
          break;
        case 5:
          sdr.setCard_typ(fields[i]);
          break;
        case 6:
          sdr.setCard_id(fields[i]);
          break;
        case 7:
          sdr.setLoad_typ(fields[i]);
          break;
        case 8:
          sdr.setLoad_id(fields[i]);
          break;
        case 9:
          sdr.setDib_typ(fields[i]);
          break;
        case 10:
          sdr.setDib_id(fields[i]);
          break;
        case 11:
          sdr.setCabl_typ(fields[i]);
          break;
        case 12:
          sdr.setCabl_id(fields[i]);
          break;
        case 13:
          sdr.setCont_typ(fields[i]);
          break;
        case 14:
          sdr.setCont_id(fields[i]);
          break;
        case 15:
          sdr.setLasr_typ(fields[i]);
          break;
        case 16:
          sdr.setLasr_id(fields[i]);
          break;
        case 17:
          sdr.setExtr_typ(fields[i]);
          break;
        case 18:
          sdr.setExtr_id(fields[i]);
          break;
      }
    }
    recordUser.processRecord(sdr, -1);
  }

  /**
   * Fills a part count record; all counts after head and site are longs.
   */
  private void readPcr(String data) {
    String[] fields = data.split("\\|");
    PCR pcr = new PCR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          pcr.setHead_num(getShort(fields[i]));
          break;
        case 1:
          pcr.setSite_num(getShort(fields[i]));
          break;
        case 2:
          pcr.setPart_cnt(getLong(fields[i]));
          break;
        case 3:
          pcr.setRtst_cnt(getLong(fields[i]));
          break;
        case 4:
          pcr.setAbrt_cnt(getLong(fields[i]));
          break;
        case 5:
          pcr.setGood_cnt(getLong(fields[i]));
          break;
        case 6:
          pcr.setFunc_cnt(getLong(fields[i]));
          break;
      }
    }
    recordUser.processRecord(pcr, -1);
  }

  /**
   * The finish time goes through getLongFromTime; the other three fields are kept as text.
   */
  private void readMrr(String data) {
    String[] fields = data.split("\\|");
    MRR mrr = new MRR();

    for (int i=0; i<fields.length; i++) {
      switch (i) {
        case 0:
          mrr.setFinish_t(getLongFromTime(fields[i]));
          break;
        case 1:
          mrr.setDisp_cod(fields[i]);
          break;
        case 2:
          mrr.setUsr_desc(fields[i]);
          break;
        case 3:
          mrr.setExc_desc(fields[i]);
          break;
      }
    }
    recordUser.processRecord(mrr, -1);
  }

  /**
   * An empty field gives 255. Other values are trimmed and parsed, and a NumberFormatException is
   * not caught here, so it reaches the caller.
   */
  private short getShort(String value) {
    if (value.isEmpty()) return 255;
    else return Short.parseShort(value.trim());
  }

  /**
   * An empty field gives 0; a value that does not parse, including one with surrounding spaces
   * since it is not trimmed, prints the parse error and also gives 0.
   */
  private int getInt(String value) {
    if (value.isEmpty()) return 0;
    else  {
      try {
        return Integer.parseInt(value);
      }
      catch (NumberFormatException nfe) {
        System.err.println(nfe.getMessage());
      }
    }
    return 0;
  }

  /**
   * Same handling as getInt, for long values: empty or unparseable input gives 0.
   */
  private long getLong(String value) {
    if (value.isEmpty()) return 0;
    else {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException nfe) {
        System.err.println(nfe.getMessage());
      }
    }
    return 0;
  }

  /**
   * Empty input gives 0; an unparseable value prints a stack trace and gives 0.
   */
  private float getFloat(String value) {
    if (value.isEmpty()) return 0;
    else {
      try {
        return Float.parseFloat(value);
      } catch (NumberFormatException nfe) {
        nfe.printStackTrace();
      }
    }
    return 0;
  }

  /**
   * Same handling as getFloat, with double precision.
   */
  private double getDouble(String value) {
    if (value.isEmpty()) return 0;
    else {
      try {
        return Double.parseDouble(value);
      } catch (NumberFormatException nfe) {
        nfe.printStackTrace();
      }
    }
    return 0;
  }

  /**
   * Parses a time in the pattern hours:minutes:seconds followed by day, abbreviated month name and
   * four-digit year, in the default time zone and locale, and returns milliseconds since the
   * epoch. A new formatter is made on each call.
   */
  private long getLongFromTime(String value) {
    DateFormat df = new SimpleDateFormat("HH:mm:ss dd-MMM-yyyy");
    try {
      Date dt = df.parse(value);
      return dt.getTime();
    } catch (ParseException pex) {
      //  Unparseable times are stored as 0
    }
    return 0;
  }

  /**
   * Empty input gives a zero-length array. Otherwise each comma-separated entry is parsed; an
   * entry that fails keeps its slot as 0 after printing a stack trace, so "3,x,5" gives [3, 0, 5].
   */
  private int[] getIntArray(String value) {
    if (value.isEmpty()) return new int[0];
    String[] strs = value.split(",");
    int[] values = new int[strs.length];
    for (int i=0; i<strs.length; i++) {
      try {
        values[i] = Integer.parseInt(strs[i]);
      }
      catch (NumberFormatException nfe) {
        nfe.printStackTrace();
      }
    }
    return values;
  }

  /**
   * Same rules as getIntArray for shorts: empty gives a zero-length array and a failing entry
   * stays 0.
   */
  private short[] getShortArray(String value) {
    if (value.isEmpty()) return new short[0];
    String[] strs = value.split(",");
    short[] values = new short[strs.length];
    for (int i=0; i<strs.length; i++) {
      try {
        values[i] = Short.parseShort(strs[i]);
      }
      catch (NumberFormatException nfe) {
        nfe.printStackTrace();
      }
    }
    return values;
  }

  /**
   * Entries that fail to parse are left out rather than kept as 0, so "3,x,5" gives the list [3,
   * 5]. An empty field splits to one empty string, which fails, so the BitArray is built from an
   * empty list.
   */
  private BitArray getBitArray(String value) {
    List<Long> valueList = new ArrayList<Long>();
    String[] values = value.split(",");
    for (String v : values) {
      try {
        valueList.add(Long.parseLong(v));
      }
      catch (NumberFormatException nfe) {
        nfe.printStackTrace();
      }
    }
    BitArray ba = BitArray.fromIntList(valueList);
    return ba;
  }

  
  @Override
  public void abortReading() {
  }

}
