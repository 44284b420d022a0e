/*
 * Checks that two recorded test data files load through DataStoreFactory and that each resulting
 * store can be attached to a TestResultTableModel2 and a DataStoreTableModel. Each test calls
 * readFile first, which fills the shared dataStore field that the models then receive; only the
 * load result is asserted.
 */
package spry.test;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.model.tables.DataStoreTableModel;
import spry.model.tables.TestResultTableModel2;

public class TestSort {
	private RecordBasedDataStore dataStore;
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Returns true only when the file exists and loads; on success the loaded store is left in
	 * dataStore for the calling test.
	 */
	private boolean readFile(String inputFileName) {

		final File dataFile = new File(inputFileName);

		if (!dataFile.exists()) {
			System.err.println("Non-existent input file " + inputFileName); //$NON-NLS-1$
			return false;
		}
		try {
			this.dataStore = DataStoreFactory.getInstance().loadDataFile(dataFile);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} catch (final OutOfMemoryError o) {
			System.err
					.println("DataFileConverter" + " ran out of memory reading" + " " + inputFileName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return false;
		}


	}
	@Test
	public void testSortBigFile() {
		Assert.assertTrue(this.readFile("c:\\users\\testuser\\spry\\vendor_c\\p1699c.stdf"));
		TestResultTableModel2 model = new TestResultTableModel2();
		model.setDataStore(dataStore);
		DataStoreTableModel dt = new DataStoreTableModel();
		dt.setDataStore(dataStore);

	}
	@Test
	public void testSortFile() {
		Assert.assertTrue(this.readFile("c:\\users\\testuser\\spry\\vendor_d\\w02.std"));
		TestResultTableModel2 model = new TestResultTableModel2();
		model.setDataStore(dataStore);
		DataStoreTableModel dt = new DataStoreTableModel();
		dt.setDataStore(dataStore);

	}
}
