/*
 * Gathers shared string constants that name per-part values, test details, limit fields,
 * record-type report titles, other report and graph titles, and option labels, so other code can
 * use one spelling instead of repeating literals. Every field is a public static final String and
 * the class cannot be instantiated. The values are compared as exact text, so case, spaces versus
 * underscores and trailing spaces all matter. Each constant is a compile-time constant, so Java
 * copies its text into the classes that use it, and changing a value only takes effect in those
 * classes once they are recompiled.
 */
package spry.model;

/**
 * Communal names of generic test values, tests and reports.
 */
public class Names {
  /**
   * The private constructor blocks instantiation, because the class only holds constants.
   */
  private Names() {}
  /**
   * Spellings are mixed in this group: "Lot id" has a space, while "SubLotid", "Waferid" and
   * "Partid" have no separator. A lookup must use the constant, not retyped text.
   */
  public static final String LOTID = "Lot id";
  public static final String SUBLOTID = "SubLotid";
  public static final String WAFERID = "Waferid";
  public static final String PARTID = "Partid";
  public static final String PART_DESC = "Part Text";
  public static final String XLOC = "X_Location";
  public static final String YLOC = "Y_Location";
  public static final String HEAD = "Test_Head";
  public static final String SITE = "Test_Site";
  public static final String RESULT = "Result";
  public static final String HARD_BIN = "Hardware_Bin";
  public static final String SOFT_BIN = "Software_Bin";
  public static final String DEVICE = "Device";
  public static final String DEVICE_REV = "Device_Rev";
  public static final String PART_TYPE = "Part Type";
  public static final String PACKAGE = "Package";
  public static final String FOUNDRY = "Foundry";
  public static final String TEST_CODE = "Test_Code";
  public static final String PROCESS = "Process";
  public static final String OPERATION = "Operation";
  public static final String PROGRAM = "Program";
  public static final String PROGRAM_REV = "Program_Rev";
  public static final String OPERATOR = "Operator";
  public static final String TESTER_TYPE = "Tester_Type";
  /**
   * The constant name and its text don't line up here: TEST_SYSTEM holds "Tester", while
   * TESTER_TYPE holds "Tester_Type".
   */
  public static final String TEST_SYSTEM = "Tester";
  public static final String USER_TEXT = "User Text";
  public static final String STATION = "Station";
  public static final String HANDLER = "Handler";
  public static final String LOAD_BOARD = "Load_Board";
  public static final String CONTACTOR = "Contactor";
  public static final String PROBE_SYSTEM = "Probe_System";
  public static final String PROBE_CARD = "Probe_Card";
  /**
   * WAFER_FLAT's text is just "Flat", with no wafer prefix.
   */
  public static final String WAFER_FLAT = "Flat";
  public static final String DIE_LENGTH = "Die_Length";
  public static final String DIE_WIDTH = "Die_Width";

  /*
   * Test Details
   */
  public static final String TEST_TIME = "Test_Time";
  public static final String SPEC_NAME = "Spec_Name";
  /**
   * TEST_TEMP's text is "Temperature", not a form built from the constant's name.
   */
  public static final String TEST_TEMP = "Temperature";
  public static final String TEST_TYPE = "Test_Type";
  public static final String RETEST = "Retest";
  public static final String SUPERSEDED = "Superseded";
  public static final String TESTS_PERFORMED = "Tests_Performed";
  public static final String TESTS_FAILED = "Tests_Failed";
  public static final String PART_FLAG = "Part_flag";
  /**
   * TEST_RESULT ("Test Result"), RESULT ("Result"), PASS ("Pass"), PF ("P/F") and TEST_PF
   * ("Test_Pass_Fail") are five distinct keys. None of them compares equal to another.
   */
  public static final String TEST_RESULT = "Test Result";
  public static final String PASS = "Pass";
  public static final String PF = "P/F";
  public static final String SETUP_TIME = "Setup Time";
  public static final String START_DATE = "Start Date";
  public static final String START_TIME = "Start Time";

  public static final String END_DATE = "End Date";
  public static final String FILE_DESC = "File Desc";

  public static final String CONDITION = "Condition";

  /**
   * Test value parameters
   */
  public static final String LOW_LIMIT = "Low_Limit";
  public static final String HIGH_LIMIT = "High_Limit";
  public static final String UNIT = "Unit";
  public static final String TEST_NAME = "Test_Name";
  public static final String TEST_PF = "Test_Pass_Fail";
  public static final String TEST_NUMBER = "Test#";
  public static final String DATA_FILE = "Data_File";

  /**
   * stdf table types
   */
  public static final String TSR_REPORT = "Test Synopsis Records (TSR)";
  public static final String PTR_REPORT = "Parametric Test Records (PTR)";
  public static final String PRR_REPORT = "Part Result Records (PRR)";
  public static final String HBR_REPORT = "Hardware Bin Records (HBR)";
  public static final String SBR_REPORT = "Software Bin Records (SBR)";
  public static final String PCR_REPORT = "Part Count Records (PCR)";
  public static final String PGR_REPORT = "Pin Group Records (PGR)";
  public static final String PSR_REPORT = "Pattern Sequence Records (PSR)";
  public static final String PMR_REPORT = "Pin Map Records (PMR)";
  public static final String DTR_REPORT = "Datalog Text Records (DTR)";
  public static final String MIR_REPORT = "Master Information Record (MIR)";
  public static final String MRR_REPORT = "Master Results Record (MRR)";
  public static final String GDR_REPORT = "Generic Data Records (GDR)";
  /**
   * Unlike its neighbours, this title has no code in parentheses, even though it sits among the
   * record-type titles.
   */
  public static final String DTR_PART_REPORT = "DTR by Part Report";
  public static final String STR_REPORT = "Scan Test Records (STR)";
  public static final String PLR_REPORT = "Pin List Records (PLR)";
  public static final String FTR_REPORT = "Functional Test Records (FTR)";
  public static final String MPR_REPORT = "Multiple Parametric Records (MPR)";
  public static final String WIR_REPORT = "Wafer Information Records (WIR)";
  public static final String WCR_REPORT = "Wafer Configuration Records (WCR)";
  public static final String WRR_REPORT = "Wafer Result Records (WRR)";
  public static final String SDR_REPORT = "Site Description Records (SDR)";
  public static final String PIR_REPORT = "Part Information Records (PIR)";
  public static final String FAR_REPORT = "File Attribute Records (FAR)";
  public static final String RDR_REPORT = "Retest Data Records (RDR)";
  public static final String ATR_REPORT = "Audit Trail Records (ATR)";
  public static final String BPS_REPORT = "Begin Program Segment Records (BPS)";

  /**
   * LOT_SUMMARY's text is "File Summary", not a lot-based name.
   */
  public static final String LOT_SUMMARY = "File Summary";

  /**
   * The names and texts differ here as well: DATA_STORE_TABLE_REPORT holds "All Records" and
   * PART_TEST_RESULT_REPORT holds "Part Test Rows".
   */
  public static final String DATA_STORE_TABLE_REPORT = "All Records";
  public static final String RESULTS_BY_TEST = "Results by Test";
  public static final String MULTIPLE_RESULTS_BY_TEST = "Multiple Results by Test";
  public static final String TEST_DESCRIPTIONS = "Test Descriptions";
  public static final String WAFER_PARAMETRIC_MAP = "Wafer Parametric Map";
  public static final String WAFER_BIN_MAP_REPORT = "Wafer Bin Map";
  public static final String WAFER_BIN_TABLE = "Wafer Bin Table";
  public static final String WAFER_BIN_CHANGES = "Wafer Bin Changes";
  public static final String CUSTOM_WAFER_MAP = "Wafer Map, Custom Stacked or Bin";
  public static final String PART_TEST_RESULT_REPORT = "Part Test Rows";
  public static final String LOT_STACKED_BIN_MAP_REPORT = "Stacked Bin Map";
  public static final String KAPPA_CORRELATION = "Kappa Correlation";

  // Pivot tables
  public static final String BIN_SUMMARY_MODEL = "BinSummary";
  public static final String VALIDATION_ERROR_MODEL = "Validation Errors";
  public static final String TYPE_COUNTS_MODEL = "Record Type Counts";

  // Other reports
  public static final String LOT_YIELD_TREND = "Lot Yield";
  public static final String COUNT = "Count";
  public static final String BIN_PARETO = "Bin Pareto";
  public static final String BIN_FAILURE_PARETO = "Bin Failure Pareto";
  public static final String BIN_PARETO_LABEL = "Bin Summary Pareto";
  /**
   * USE_HARD_BIN holds a whole phrase, not a short key. Editing the wording changes the key
   * itself.
   */
  public static final String USE_HARD_BIN = "Use Hard Bin in Summary and Wafer Map";
  public static final String BIN_COUNT_PARETO = "Bin Count Pareto";
  public static final String BIN_PCT_PARETO = "Bin % Pareto";

  // Limit and yield reports
  public static final String TEST_SUMMARY_REPORT = "Test Fail %";
  public static final String TEST_WAFERS = "Test Wafers";
  public static final String LIMIT_ANALYSIS = "Limit Analysis";

  // Graphs
  public static final String TEST_STATISTICS = "Statistics ";
  public static final String LOT_TEST_XY = "Trend Chart ";
  public static final String DRIFT_ANALYSIS = "Drift Analysis ";
  public static final String LOT_TEST_HISTOGRAM = "Histogram ";
  public static final String TEST_FAIL_PARETO = "Test Fail Pareto";
  public static final String TEST_BAR_CHART = "Test Bar Chart";
  public static final String NORMAL_PROBABILITY_PLOT = "Normal Probability Plot ";
  public static final String BOX_PLOT = "Box Plot ";
  public static final String SCATTER_PLOT = "Scatter Plot";
  public static final String YIELD_TREND = "Yield Trend";
  public static final String GAUGE_RR = "Gauge R&R";
  public static final String STATS_TABLE = "Test Stats Table";
  public static final String MULTI_PLOT = "Combine Plot Types";

  // Parameters etc.
  public static final String INPUT_FILE = "Input File";
  public static final String COMBINED_TEST_CONDITIONS = "Combined Test Conditions";
  public static final String INCLUDE_RETESTED_PARTS = "Include Original Results of Retested Parts in Counts";
  public static final String PART_PASSED = "Part Passed";
  public static final String MAX_SITE = "Max Site";
  public static final String THOUSAND_UNIT = "1000 Unit Interval";
}
