package spry.stdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataRecord;
import spry.model.TestConditionSet;
import spry.model.test.ParametricTest;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.model.util.ScratchDirectory;
import spry.reader.stdf.DTR;
import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfRecordTypes;

/**
 * Two parts tested side by side on two sites: the list gives the records back in order, the results of
 * each part only, and keeps an edited result.
 */
public class StdfRecordListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Holders holders;
	private StdfRecordList list;

	@Before
	public void setUp() throws Exception {
		ScratchDirectory.getInstance().setScratchDir(tmp.getRoot());
		holders = new Holders();
		list = new StdfRecordList(null);
		list.setTestHolder(holders);
		list.setPartResultHolder(holders.parts);
		list.setConditionList(new ArrayList<TestConditionSet>());
	}

	private static PTR ptr(ParametricTest test, PRR part, float result) {
		PTR ptr = new PTR();
		ptr.setTest_num(test.getNumber());
		ptr.setResult(result);
		ptr.setTest(test);
		ptr.setPart(part);
		return ptr;
	}

	@Test
	public void holdsRecordsInOrderAndResultsByPart() throws Exception {
		ParametricTest vdd = holders.add(new ParametricTest(100, "VDD"));
		ParametricTest idd = holders.add(new ParametricTest(101, "IDD"));
		PRR part1 = holders.part(0, 1, 1);
		PRR part2 = holders.part(1, 1, 2);
		DTR dtr = new DTR();
		dtr.setText_dat("comment");
		DataRecord[] records = { new FAR(), new MIR(), new PIR(), new PIR(), ptr(vdd, part1, 1f), ptr(vdd, part2, 2f),
				dtr, ptr(idd, part1, 3f), ptr(idd, part2, 4f), part1, part2, new MRR() };
		for (int i = 0; i < records.length; i++) {
			records[i].setRecordNumber(i + 1);
			int partIndex = records[i] instanceof PTR ? ((PTR) records[i]).getPart().getIndex() : -1;
			assertTrue(list.add(records[i], partIndex));
		}
		list.finishedAdding();

		assertEquals(records.length, list.getRecordCount());
		Iterator<DataRecord> it = list.getRecords();
		for (DataRecord original : records) {
			DataRecord stored = it.next();
			assertEquals(original.getRecordType(), stored.getRecordType());
			assertEquals(original.getRecordNumber(), stored.getRecordNumber());
		}
		assertFalse(it.hasNext());
		assertTrue(list.getRecord(4) instanceof PTRResult);
		assertEquals("comment", ((DTR) list.getRecord(6)).getText_dat());
		assertEquals(4, list.getTypeCount(StdfRecordTypes.PTR_TYPE));
		assertSame(part2, list.getRecordByType(StdfRecordTypes.PRR_TYPE, 1));
		assertSame(list, part1.getPartResultList());
		assertEquals(3, list.getTypeTableIndex(8));

		ResultsForTest<?, spry.model.Test> results = list.getResults(part2);
		assertEquals(2, results.getResults().size());
		assertEquals(2f, results.getResult(vdd).getResultValue(), 0f);
		assertEquals(4f, list.getResultForPart(part2, idd).getResultValue(), 0f);
		assertEquals(3f, list.getResultForPart(idd, part1).getResultValue(), 0f);

		// PRR reaches back to the records after its PIR (record numbers count from 1 here)
		part1.setMatchedPIR((PIR) list.getRecord(2));
		List<PTRResult<?>> raw = new ArrayList<>();
		for (Object o : part1.getSubList("Raw Records")) {
			if (o instanceof PTRResult) {
				raw.add((PTRResult<?>) o);
			}
		}
		assertEquals(2, raw.size());
		assertSame(part1, raw.get(0).getPart());
		assertSame(part1, raw.get(1).getPart());

		TestResult result = list.getResultForPart(part1, vdd);
		result.setResultString("5.5");
		list.changeResult(result, part1);
		list.forgetResultsForTest(vdd);
		assertEquals(5.5f, list.getResultForPart(part1, vdd).getResultValue(), 0f);
		assertEquals(5.5f, ((PTRResult<?>) list.getRecord(4)).getResult(), 0f);
		list.clear();
	}
}
