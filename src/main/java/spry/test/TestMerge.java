/*
 * Loads STDF files from fixed paths and checks merging of data stores. testRetest prints tested
 * and failed counts for a first-pass file and a retest file, merges them with mergeRetest using
 * hard bin 5 as the retest set, and prints the merged counts. The other two tests merge one store
 * into another with mergeDataStore. TestMergeSameSTProgram then asserts part, test and record
 * counts on the merged store.
 */
package spry.test;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.bin.HardBin;
import spry.reader.stdf.PCR;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.StdfRecordTypes;
import spry.stdf.StdfDataStoreMerger;

public class TestMerge {
	private RecordBasedDataStore dataStore;

	/**
	 * Returns null, after printing why, when the file is missing, loading throws, or memory runs
	 * out; on success the store is also kept in the field.
	 */
	private RecordBasedDataStore readFile(String inputFileName) {

		final File dataFile = new File(inputFileName);

		if (!dataFile.exists()) {
			System.err.println("Non-existent input file " + inputFileName); //$NON-NLS-1$
			return null;
		}
		try {
			this.dataStore = DataStoreFactory.getInstance().loadDataFile(dataFile);
			return dataStore;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		} catch (final OutOfMemoryError o) {
			System.err
					.println("DataFileConverter" + " ran out of memory reading" + " " + inputFileName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}


	}
	
	
	@Test
	public void testRetest() {
		StdfReader.setApiKey(new BigInteger("0"));
		RecordBasedDataStore ds1 = readFile("c:\\stdf\\vendor_a\\new_prog\\copy_081821_OTP_3rd_980ea_HANDLER_RUN_FT.std_1");
		Assert.assertNotNull(ds1);
		System.out.println("FT:");
		for(LotInsertion li : ds1.getLotInsertions()) {
			System.out.format("Tested %d failed: %d\n", li.getTestCount(), li.getFailedPartCount());
		}
		RecordBasedDataStore ds2 = readFile("c:\\stdf\\vendor_a\\new_prog\\081821_OTP_3rd_980ea_HANDLER_RUN_FT_RT.std_1");
		Assert.assertNotNull(ds2);
		System.out.println("FT_RT:");
		for(LotInsertion li : ds2.getLotInsertions()) {
			System.out.format("Tested %d failed: %d\n", li.getTestCount(), li.getFailedPartCount());
		}
		HardBin hb5 = new HardBin(5);
		// Sets.newTreeSet orders the set by HardBin's natural ordering; here it holds hard bin 5
		// only.
		Set<HardBin> retestBins = Sets.newTreeSet();
		retestBins.add(hb5);
		
		// The stores go in as first pass, then retest.
		RecordBasedDataStore merged = StdfDataStoreMerger.mergeRetest(ImmutableList.of(ds1, ds2), retestBins, true);
		System.out.println("Merged:");
		for(LotInsertion li : merged.getLotInsertions()) {
			System.out.format("Tested %d failed: %d\n", li.getTestCount(), li.getFailedPartCount());
		}
	}
	@Test
	public void TestMergeDiffProgram() {
		DataStore ds1 = readFile("c:\\users\\testuser\\DropBox\\stdf\\vendor_d\\w02.std");
		Assert.assertNotNull(ds1);
		DataStore ds2 = readFile("c:\\users\\testuser\\DropBox\\stdf\\vendor_d\\wf14.std.gz");
		Assert.assertNotNull(ds2);
		// ds2 is merged into ds1.
		ds1.mergeDataStore(ds2, false);
	}
	
	@Test
	public void TestMergeSameSTProgram() {
		RecordBasedDataStore ds1 = readFile("c:\\users\\testuser\\DropBox\\stdf\\vendor_d\\w02.std");
		Assert.assertNotNull(ds1);
		RecordBasedDataStore ds2 = readFile("c:\\users\\testuser\\DropBox\\stdf\\vendor_d\\w03.std");
		Assert.assertNotNull(ds2);
		ds1.mergeDataStore(ds2, false);
		
		// The 78 parts are the combined count from both wafer files.
		Assert.assertEquals("merged part count", 78L, ds1.getPartResultHolder().getPartResultCount());
		Assert.assertEquals("merged test count", 204L, ds1.getTestHolder().getTestList().getTests().size());
		// 408 TSRs is twice the 204 merged tests.
		Assert.assertEquals("TSR count", 408L, ds1.getTypeCount(StdfRecordTypes.TSR_TYPE));
		Assert.assertEquals("PCR count", 2L, ds1.getTypeCount(StdfRecordTypes.PCR_TYPE));

		PCR pcr1;
		pcr1 = (PCR) ds1.getRecordByType(StdfRecordTypes.PCR_TYPE, 0);
		Assert.assertEquals("all site pcr test count", 78L, pcr1.getPart_cnt());
		PCR pcr2 = (PCR) ds1.getRecordByType(StdfRecordTypes.PCR_TYPE, 0);
		Assert.assertEquals("one site pcr test count", 78L, pcr2.getPart_cnt());
		// 42 of the 78 parts are expected to pass.
		Assert.assertEquals("one site passing", 42L, pcr2.getGood_cnt());
		Assert.assertEquals("HBR count", 10L, ds1.getTypeCount(StdfRecordTypes.HBR_TYPE));
		Assert.assertEquals("SBR count", 2L, ds1.getTypeCount(StdfRecordTypes.SBR_TYPE));
		Assert.assertEquals("MRR count", 1L, ds1.getTypeCount(StdfRecordTypes.MRR_TYPE));
		
		try {
			// Opening the stream creates the file, or truncates an existing one, before it is
			// closed.
			OutputStream os = new BufferedOutputStream(new FileOutputStream("c:\\users\\testuser\\DropBox\\stdf\\vendor_d\\w02w03.std"));
			os.close();
			
		} catch (IOException i) {
			i.printStackTrace();
			Assert.fail("Fail on IOException");
		}
	}
}
