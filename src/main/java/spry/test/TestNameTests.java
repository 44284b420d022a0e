/*
 * Loads one STDF file into the dataStore field and looks up test number 106 in its test list.
 */
package spry.test;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.test.TestList;

public class TestNameTests {
	DataStore dataStore;
	/**
	 * Reports failure as false instead of throwing; testUpperCase relies on the field being set
	 * only when this returns true.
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
	public void testUpperCase() {
		Assert.assertTrue(readFile("c:\\stdf\\vendor_b\\43352B0_E9N30.5C_AutoCHAR_PA32_J43585_sep1.std"));
		TestList testList = dataStore.getTestHolder().getTestList();
		// Looks up test 106 as a Test, with null for the other two arguments.
		testList.getTest(106L, null, spry.model.Test.class, null);
	}
}
