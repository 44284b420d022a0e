package spry.model.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestFiles;
import spry.input.DataRecord;
import spry.model.RecordBasedDataStore;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.model.util.ScratchDirectory;
import spry.reader.stdf.MPR;

/**
 * The result views: "Multiple Results by Test" (a row per test and pin, a column per part) and
 * "Parametric Results" (a row per part, a column per test).
 */
public class TestResultModelsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
	}

	@Test
	public void resultsByTest() throws Exception {
		MultipleTestResultByTestTableModel model = new MultipleTestResultByTestTableModel();
		model.setDataStore(StdfTestFiles.load(StdfTestFiles.write(tmp.newFile("lot.stdf"))));

		// tests 100 and 101, 3 pins of MPR 200, FTR 300, then the 7 part info rows; 7 columns before the 4 parts
		assertEquals(6 + 7, model.getRowCount());
		assertEquals(7 + StdfTestFiles.PART_COUNT, model.getColumnCount());
		int leakage = TablesTestData.findRow(model, 1, 101L);
		ParametricTest test = (ParametricTest) model.getTest(leakage, 8);
		assertEquals(101, test.getNumber());
		PartInsertion part = model.getPartInsertion(leakage, 8);
		assertEquals("2", part.getId());
		assertEquals(test.formatResult(12f), model.getValueAt(leakage, 8));
		int pins = TablesTestData.findRow(model, 1, 200L);
		assertEquals(((ParametricTest) model.getTest(pins + 2, 7)).formatResult(1.3f), model.getValueAt(pins + 2, 7));
	}

	@Test
	public void multiPinTestWithoutPinIndexes() throws Exception {
		// MPRs without RTN_INDX: a row per result, none empty
		List<DataRecord> records = StdfTestFiles.records((short) 2);
		for (DataRecord record : records) {
			if (record instanceof MPR) {
				((MPR) record).setRtn_icnt(0);
				((MPR) record).setRtn_indx(new int[0]);
			}
		}
		MultipleTestResultByTestTableModel model = new MultipleTestResultByTestTableModel();
		model.setDataStore(StdfTestFiles.load(StdfTestFiles.write(tmp.newFile("lot.stdf"), records)));

		assertEquals(6 + 7, model.getRowCount());
		int pins = TablesTestData.findRow(model, 1, 200L);
		for (int row = pins; row < pins + 3; row++) {
			assertNotNull(model.getRowUnit(row));
			assertEquals(200, model.getTest(row, 7).getNumber());
		}
		assertEquals(((ParametricTest) model.getTest(pins + 1, 7)).formatResult(1.2f), model.getValueAt(pins + 1, 7));
	}

	@Test
	public void parametricResultsPerPart() throws Exception {
		RecordBasedDataStore ds = StdfTestFiles.load(StdfTestFiles.write(tmp.newFile("lot.stdf")));
		TestResultTableModel2 model = new TestResultTableModel2();
		model.setDataStore(ds);

		assertEquals(StdfTestFiles.PART_COUNT, model.getRowCount());
		int col = 0;
		while (model.getTest(0, col) == null || model.getTest(0, col).getNumber() != 100) {
			col++;
		}
		assertSame(model.getRowUnit(1), model.getPartInsertion(1, col));
		assertEquals("2", model.getPartInsertion(1, col).getId());
	}
}
