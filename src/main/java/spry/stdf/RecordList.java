/*
 * Declares the record store contract used by the STDF reader: records are appended with add, the
 * adding phase is closed with finishedAdding, and records are then fetched by position, by type
 * and per-type index, or in sub-ranges. It also links test results to parts through the
 * TestResultHolder methods and the test and part holders set on it.
 */
package spry.stdf;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.ResultsForTest;
import spry.model.test.TestFilter;
import spry.model.test.TestHolder;
import spry.model.test.TestResult;
import spry.model.test.TestResultHolder;

public interface RecordList extends TestResultHolder {

	void setTestFilter(TestFilter filter);
	
	RecordTable getRecordTable();
	
	void setConditionList(List<TestConditionSet> conditionList);
	
	Iterator<DataRecord> getRecords(); 

	Iterable<DataRecord> getSubList(int index, int count);

	void changeResult(TestResult result, PartInsertion insertion);
	
	ResultsForTest<PartInsertion, Test> getResults(PartInsertion part);
	
	TestResult getResultForPart(PartInsertion part, Test test);
	
	void setTestHolder(TestHolder value);
	
	void setPartResultHolder(PartResultHolder value);

	boolean add(DataRecord dr, int alternateAccessNum) throws IOException;

	/**
	 * Declared without a checked exception, unlike add, so implementations must deal with their
	 * own I/O failures here.
	 */
	void finishedAdding();

	DataRecord getRecord(int index);

	/**
	 * The map argument lets the caller pass its own cache of records already looked up.
	 */
	DataRecord getRecord(int i, Map<Integer, DataRecord> stripCache);

	DataRecord getRecordByType(byte type, int index);

	int getTypeTableIndex(int i);

	int getTypeCount(byte matchType);

	void updateRecord(DataRecord record);

	int getRecordCount();

	void clear();
}
