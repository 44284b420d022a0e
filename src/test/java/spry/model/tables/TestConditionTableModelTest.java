package spry.model.tables;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.model.util.ScratchDirectory;

/**
 * The "Test Conditions" view lists the conditions set by the DTR "COND:VDD=1.8,FREQ=100" of the file.
 */
public class TestConditionTableModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	@Test
	public void conditionsFromDtr() throws Exception {
		TestConditionTableModel model = new TestConditionTableModel();
		model.setDataStore(StdfTestFiles.load(StdfTestFiles.write(tmp.newFile("lot.stdf"))));

		assertEquals(Arrays.asList("FREQ", "VDD"), model.getTestConditions());
		assertEquals("VDD", model.getRowUnit(1));
		assertEquals("100", model.getValueAt(0, 1));
		assertEquals("1.8", model.getValueAt(1, 1));
	}
}
