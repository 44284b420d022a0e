package spry.model;

import java.util.prefs.Preferences;

/**
 * A utility class for retrieving and setting a preference to
 * indicate which stage in the test process (WAT, FT, WS) is
 * the focus of analysis.
 *
 */
public class TestStage {
	
	private static String preferredField = null;
	private final static String key = "PreferredTestStage";

	/**
	 * Retrieves a preferred field for STDF TSR records to 
	 * organize them for charting and analysis. The default is MIR.TEST_COD.
	 * @return A string representing the preferred field.
	 */
	public static String getPreferredField() {
		if (preferredField == null) {
			Preferences prefs = Preferences.userNodeForPackage(TestStep.class);
			preferredField = prefs.get(key, "MIR.TEST_COD");
		}
		
		return preferredField;
	}

	/**
	 * Allows the user to set a preferred field for STDF test records to use
	 * for organizing into charts.
	 * @param value
	 */
	public static void setPreferredField(String value) {
		preferredField = value;
		
		Preferences prefs = Preferences.userNodeForPackage(TestStep.class);
		prefs.put(key,  value);
	}

}
