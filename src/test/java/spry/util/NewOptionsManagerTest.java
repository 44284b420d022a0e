package spry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class NewOptionsManagerTest {

	private static final String SAVE_ALL = "Save All Test Info In Every Record";
	private static final String SHOW_PF = "Show PF Per Test";

	private final NewOptionsManager om = NewOptionsManager.getInstance();

	@After
	public void tearDown() {
		om.restoreTransientOptions();
		om.setOption(SAVE_ALL, Boolean.FALSE);
		om.setOption(SHOW_PF, Boolean.FALSE);
		om.setProps(null);
	}

	@Test
	public void restoreGivesBackValuesFromBeforeFirstTransientChange() {
		om.setOption(SHOW_PF, Boolean.TRUE);
		String unknown = "Option Only Set On Command Line";

		om.setTransientOption(SAVE_ALL);
		om.setTransientOption(SAVE_ALL);
		om.unsetTransientOption(SHOW_PF);
		om.unsetTransientOption(SHOW_PF);
		om.setTransientOption(unknown);
		assertTrue(om.optionIsTrue(SAVE_ALL));
		assertFalse(om.optionIsTrue(SHOW_PF));
		assertTrue(om.optionIsTrue(unknown));

		List<String> changed = new ArrayList<>();
		NewOptionChangeListener l = (name, value) -> changed.add(name);
		om.addListener(l);
		try {
			om.restoreTransientOptions();
		} finally {
			om.removeListener(l);
		}
		assertSame(Boolean.FALSE, om.getOption(SAVE_ALL));
		assertSame(Boolean.TRUE, om.getOption(SHOW_PF));
		assertNull(om.getOption(unknown));
		assertTrue(changed.contains(SAVE_ALL) && changed.contains(SHOW_PF));

		// a second restore has nothing left to undo
		om.setOption(SAVE_ALL, Boolean.TRUE);
		om.restoreTransientOptions();
		assertTrue(om.optionIsTrue(SAVE_ALL));
	}

	@Test
	public void stringValuesOfBooleanOptionsAreReadAsBooleans() {
		// a licence key file (LicenseRegisterTool) and the properties give "true"/"false" as text
		ApplicationSettings.setOptionSafely(SAVE_ALL, "true");
		assertSame(Boolean.TRUE, om.getOption(SAVE_ALL));

		Properties props = new Properties();
		props.setProperty(SHOW_PF, "true");
		props.setProperty("CsvOutput", "spry.output.CsvOutput");
		om.setProps(props);
		assertSame(Boolean.TRUE, om.getOption(SHOW_PF));
		assertEquals("spry.output.CsvOutput", om.getOption("CsvOutput"));
		assertFalse(om.getOptions().contains("CsvOutput"));
	}

	@Test
	public void tableModelClassFindsItsContextOptions() {
		class TestResultTableModel2 {
		}
		assertTrue(om.getContextOptionList(TestResultTableModel2.class).contains(SHOW_PF));
		assertTrue(om.getOptionContexts().contains("TestResultTableModel2"));
		assertNull(om.getContextOptionList(String.class));
	}
}
