/*
 * Writes generated data files into a generated folder under the user's home directory, reusing one
 * DataGenerator for every file. setUp builds the generator and the folder; testCreateManyFiles
 * picks one random lot id and calls TestCreateWaferFile 25 times. Each call sets wafer sort mode
 * and a 10-row table of x and y values on the shared generator, then makeFile writes a temp file
 * and asserts it exists. TestCreateFtFile does the same with wafer sort off and a null lot and
 * sublot.
 */
package spry.test;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import spry.model.Program;
import spry.util.DataGenerator;

public class DataGeneratorTest {

	DataGenerator generator;
	// make a test directory in ~/stdf/generated
	File dir = new File(System.getProperty("user.home"), "/stdf/generated");
	
	@Before
	public void setUp() throws Exception {
		generator = new DataGenerator();
		System.out.println(dir.getAbsolutePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Program, output file and lot are all set before createData, so the file uses this call's
	 * settings rather than those left by an earlier call.
	 */
	private void makeFile(File f, String lotid, String sublot) throws IOException {
		generator.setProgram(Program.getProgram("demoprog", "1"));
		generator.setOutputFile(f);
		generator.setLotid(lotid, sublot);
		generator.createData();
		Assert.assertTrue(f.getAbsolutePath()+" exists", f.exists());
		System.out.println(f.getAbsolutePath());
	}
	
	public void TestCreateFtFile() {
		try {
			for (int x = 0; x< 1; x++) {
				File f = File.createTempFile("ftest", ".stdf", dir);
				generator.setWaferSort(false);
				short[][] xy = new short[10][3];
				// first column has x values
				short [] points = {5,7,9,10,11,11,10,9,7,5};
				// Row x holds x+1, then a y range around 9 that spans points[x]+1 values; for p=5,
				// dev=2 and topadd=1 give 7..12, and for p=10, 4..14.
				for (short xval = 0; xval<10; xval++) {
					xy[xval][0] = (short) (xval+1);
					short p = points[xval];
					short dev = (short) (p/2);
					short topadd = (short) (p%2);
					xy[xval][1] = (short) (9-dev);
					xy[xval][2] = (short) (9+dev+topadd);
				}
				generator.setXyVals(xy);
				makeFile(f, null, null);
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
			Assert.fail("Exception "+t.toString());
		}
	}

	public void TestCreateWaferFile(String lotid, int waferId) {
		try {
			for (int x = 0; x< 1; x++) {
				File f = File.createTempFile("wafer", ".stdf", dir);
				generator.setWaferSort(true);
				short[][] xy = new short[10][3];
				// first column has x values
				short [] points = {5,7,9,10,11,11,10,9,7,5};
				for (short xval = 0; xval<10; xval++) {
					xy[xval][0] = (short) (xval+1);
					short p = points[xval];
					short dev = (short) (p/2);
					short topadd = (short) (p%2);
					xy[xval][1] = (short) (9-dev);
					xy[xval][2] = (short) (9+dev+topadd);
				}
				generator.setXyVals(xy);
				makeFile(f, lotid, Integer.toString(waferId));
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
			Assert.fail("Exception "+t.toString());
		}
	}
	
	@Test
	public void testCreateManyFiles() {
		int count = 25;
		String lotid = DataGenerator.randomString(5, 15);
		for (int i = 0; i< count; i++) {
			// Wafer ids run from 1 to 25, and all share the one lot id.
			TestCreateWaferFile(lotid, i+1);
		}
	}
}
