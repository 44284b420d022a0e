/*
 * Declares a store that keeps its data as typed DataRecord entries, reached by overall position or
 * by record type and index within that type, and that can insert, update and delete records and
 * rebuild the summaries derived from them.
 */
package spry.model;

import java.util.Collection;
import java.util.Iterator;

import spry.input.DataRecord;
import spry.input.DataRecordType;

public interface RecordBasedDataStore extends DataStore
	{
	DataRecord getRecordByType(byte type, int index);
	int getTypeCount(byte type);
	void insertRecord(DataRecord record, int bytesRead);
	int deleteRecords(Collection<DataRecord> records, boolean rebuildSummaries);
	void updateRecord(DataRecord record);

	Iterator<DataRecord> getRecords();
	int getRecordCount();
	DataRecord getRecord(int index);
	void recreateSummaries(boolean force);

	@Override
	void clear();
	boolean isSummariesRecreated();
	void deleteTests(Collection<Test> selectedTests);
	Collection<String> getAvailableValues(String columnName, DataRecordType recordType);
	}
