package spry.model.tables;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;

/**
 * Writes STDF records to a file and loads files for the table model tests.
 */
class TablesTestData {

	static File write(File file, List<DataRecord> records) throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			RecordSaver saver = new RecordSaver(out);
			saver.setSaveAllInfo(true);
			for (DataRecord record : records) {
				saver.processRecord(record, 0);
			}
			saver.finish();
		}
		return file;
	}

	static RecordBasedDataStore load(File file) throws Exception {
		return DataStoreFactory.getInstance().loadDataFile(file);
	}

	/** @return the first row whose column col holds value, or -1 */
	static int findRow(javax.swing.table.TableModel model, int col, Object value) {
		for (int row = 0; row < model.getRowCount(); row++) {
			if (value.equals(model.getValueAt(row, col))) {
				return row;
			}
		}
		return -1;
	}

}
