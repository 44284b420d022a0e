package spry.model;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfRecordTypes;

/**
 * Represents the "Test Step" field in STDF test records
 * to identify the record in the context of a retest.
 *
 */
public class TestStep {

    private static Logger logger = Logger.getLogger("spry.model");

    private final static String key = "PreferredTestStep";
    static String preferredField = null;

    private ModeCode mode =  ModeCode.P; // TEST_COD
    private int groupIndex = 1;     // 1=original, 2=first, etc.
    private boolean retestingAllGroups = false; // indicated retesting all groups over first retest
    private Function<TestStep, String> toString = null;
    private String rawString = null; // The original String from which this was generated
    private TestStep retestFrom = null;

    /**
     * Retrieves the field used to represent this Test Step in the GUI and reports.
     * Specifying a preference would allow using a different field instead of MRR:USR_DESC
     * @return A string to use.
     */
    public static String getPreferredField() {
        // Read from the preference store once and cached. Later changes to the store are not seen
        // unless setPreferredField is called.
        if (preferredField == null) {
            Preferences prefs = Preferences.userNodeForPackage(TestStep.class);
            preferredField = prefs.get(key, "MRR.USR_DESC");
        }

        return preferredField;
    }

    /**
     * Allows the user to set the preferred field used to generate a Test Step.
     * @param value
     */
    public static void setPreferredField(String value) {
        preferredField = value;

        Preferences prefs = Preferences.userNodeForPackage(TestStep.class);
        prefs.put(key,  value);
    }

    public static void addMapping(String original, String used) {
    }

    public TestStep(ModeCode mc, int group) {
        this.mode = mc;
        this.groupIndex = group;
    }

    public boolean isOriginalProd() { return mode != null && mode.equals(ModeCode.P); }
    public boolean isRetest() { return mode != null && mode.equals(ModeCode.R);  }

    public ModeCode getMode() {
        return mode;
    }

    public void setMode(ModeCode mode) {
        this.mode = mode;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public boolean isRetestingAllGroups() {
        return retestingAllGroups;
    }

    public void setRetestingAllGroups(boolean retestingAllGroups) {
        this.retestingAllGroups = retestingAllGroups;
    }

    public TestStep getRetestFrom() {
        return retestFrom;
    }

    public void setRetestFrom(TestStep retestFrom) {
        this.retestFrom = retestFrom;
    }

    public void setToString(Function<TestStep, String> value) { toString = value;  }
    public Function<TestStep, String> getToString(){ return toString; }
    public String toString() {

        // Use the "to" function if it exists
        if (toString == null) {
            // With no mode, the source text it was parsed from is shown as is.
            if (mode == null && rawString != null) return rawString;

            // A retest of one group names its source, e.g. mode R, group 2, from P1 gives
            // "R2FromP1". Retesting all groups leaves the From part off.
            if (!retestingAllGroups && mode.equals(ModeCode.R) && retestFrom != null)
                return String.format("%s%dFrom%s", mode, groupIndex, retestFrom.toString());
            else
                return String.format("%s%d", mode, groupIndex);

        }

        return toString.apply(this);
    }

    public static TestStep makeTestStepFromPref(MIR mir, MRR mrr) {
        return generate(StdfRecordTypes.getFieldValue(getPreferredField(), mir, mrr));
    }

    /* Companies can customize ways of changing a string into a TestStep */
    private static Function<String, TestStep> stringGenerator = null;
    public static Function<String, TestStep> getStringGenerator() { return stringGenerator; }
    public static void setStringGenerator(Function<String, TestStep> companyGenerator) { stringGenerator = companyGenerator; }

    public static TestStep generate(String source) {
        // The default is installed on first use, so a generator set afterwards replaces it.
        if (stringGenerator == null) stringGenerator = defaultStringGenerator;

        return stringGenerator.apply(source);
    }

    /* Companies can customize ways to use the MIR record to change into a TestStep */
    private static BiFunction<MIR, DataFile, TestStep> sourceGenerator = null;
    public static BiFunction<MIR, DataFile, TestStep> getSourceGenerator() { return sourceGenerator; }
    public static void setSourceGenerator(BiFunction<MIR, DataFile, TestStep> sourceGenerator) { TestStep.sourceGenerator = sourceGenerator; }

    public static TestStep generate(MIR mir, DataFile dataFile) {
        if (sourceGenerator == null) sourceGenerator = defaultSourceGenerator;

        return sourceGenerator.apply(mir,  dataFile);
    }

    private static Function<String, TestStep> defaultStringGenerator = (String originalSource) -> {

        String source = originalSource;

        TestStep from = null;
        if (source != null && source.contains("From")) {
            // Everything after the first "From" is parsed again, so "R3FromR2FromP1" builds a
            // chain of two source steps.
            from = TestStep.generate(source.substring(source.indexOf("From") + 4));
        }

        ModeCode mc = null;
        try {
            // The mode is the first character. An unknown letter throws, and the mode later falls
            // back to P.
            mc = (source == null || source.isEmpty())?null:ModeCode.valueOf(source.substring(0,1));
        } catch (IllegalArgumentException ia) {
            mc = null;
        }

        int group = 1;
        if (source != null && source.length() > 1) {
            try {
                int end = source.indexOf("From");
                // The group is the text between the first character and "From", so "R2FromP1"
                // gives 2. For "RFrom..." the parse fails and the group stays 1.
                group = Integer.valueOf(source.substring(1, end > 1 ? end : source.length()));
            } catch (NumberFormatException nfe) {
                // Non-fatal error - we can still process this
                logger.fine("Could not parse group index from " + source + ", defaulting to 1");
            }

        }

        if (mc == null) mc = ModeCode.P; // Default to PROD for things that don't parse to a mode code
        TestStep ts = new TestStep(mc, group);
        ts.setRetestFrom(from);
        // Kept so toString can return the source text when the mode is missing.
        ts.rawString = originalSource; // Just in case there's a failure and something wasn't transformed well

        return ts;
    };

    /*
     * See enum ModeCode for the TEST_COD mapping. The RTST_COD field is
     * the count of number of times the parts have been retested; when it
     * indicates a retest, it overrides the mode code.
     *
     */
    private static BiFunction<MIR, DataFile, TestStep> defaultSourceGenerator = (MIR mir, DataFile dataFile) -> {

        if (mir == null) return null;

        String modeCodeStr = mir.getMode_cod();
        // A blank mode code falls back to the preferred field, with no MRR available.
        if (modeCodeStr == null || modeCodeStr.isEmpty() || modeCodeStr.equals(" ")) {
            return TestStep.makeTestStepFromPref(mir,  null);
        } else {
            ModeCode mc = ModeCode.parse(mir.getMode_cod());

            int group = 1;
            int rtestCount = 0;

            String rtst = mir.getRtst_cod();
            if (rtst != null) {
                // A digit in RTST_COD forces mode R and sets the group to count plus one, so "1"
                // gives R2. "Y" forces R with group 1. "N", blank and anything else keep the
                // parsed mode.
                switch(rtst) {

                    case "1":
                        mc = ModeCode.R;
                        rtestCount = 1;
                       break;

                   case "2":
                       mc = ModeCode.R;
                       rtestCount = 2;
                      break;

                   case "3":
                       mc = ModeCode.R;
                       rtestCount = 3;
                        break;

                   case "4":
                       mc = ModeCode.R;
                       rtestCount = 4;
                        break;

                   case "5":
                       mc = ModeCode.R;
                       rtestCount = 5;
                        break;

                   case "6":
                       mc = ModeCode.R;
                       rtestCount = 6;
                        break;

                   case "7":
                       mc = ModeCode.R;
                       rtestCount = 7;
                        break;

                   case "8":
                       mc = ModeCode.R;
                       rtestCount = 8;
                        break;

                   case "9":
                       mc = ModeCode.R;
                       rtestCount = 9;
                        break;

                   case "Y":
                       mc = ModeCode.R;
                        break;

                   case "N":
                   case " ":
                   default:


                }

                // Only reached when RTST_COD is present. Otherwise the group stays 1.
                group = rtestCount + 1;
            }

            TestStep ts = new TestStep(mc, group);
            return ts;
        }
    };

}
