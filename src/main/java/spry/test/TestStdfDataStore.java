/*
 * Loads one STDF file and prints, for each lot insertion, its tests with limits and combined
 * summary statistics, then each part's coordinates and bins. Every part's result for every test of
 * the lot is also fetched. Any exception along the way fails the test with its message.
 */
package spry.test;

import java.io.File;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

import spry.model.BasicSummary;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfReader;

public class TestStdfDataStore {
	@Test
	public void testUseDataStore() {
		try {
			StdfReader.setApiKey(new BigInteger("0"));
			File input = new File("a.stdf");
			Assert.assertTrue(input.exists());
			// The cast expects the factory to return an StdfDataStore for this input; any other
			// type throws ClassCastException, which the catch below turns into a failure.
			StdfDataStore dataStore = (StdfDataStore) DataStoreFactory.getInstance()
					.loadDataFile(input);
			Assert.assertNotNull(dataStore);
			List<LotInsertion> lots = dataStore.getLotInsertions();
			for (LotInsertion lot : lots) {
				System.out.format("Lot %s tested with program %s\n", lot.getLot(), lot.getProgram());
				System.out.format("Tests:\n");
				// Summaries are keyed by Test, so the lookup below uses the same Test objects the
				// lot's test list returns; a test with no entry gives null, and calling getMean on
				// it throws.
				Map<spry.model.Test, BasicSummary<TesterHeadSite>> summaries = lot.getBasicSummaryList()
						.getCombinedSummaries();
				List<spry.model.Test> allTests = lot.getTestList().getTests();
				for (spry.model.Test test : lot.getTestList().getTests()) {
					BasicSummary combinedSummary = summaries.get(test);
					System.out.format("Test number %d name %s low limit %f high limit %f mean %f cpk %f\n", 
							test.getNumber(), test.getName(), test.getLowLimit(), test.getHighLimit(), 
							combinedSummary.getMean(), combinedSummary.getCpk());
				}
				for (PartInsertion pi : lot.getPartResultHolder().getParts()) {
					System.out.format("\tPart %s x_coord %d y_coord %d soft bin %d hard bin %d\n", 
							pi.getId(), pi.getXLocation(), pi.getYLocation(), pi.getSoftwareBin().getNumber(),
							pi.getHardwareBin().getNumber());
					// Results are fetched but not printed, so this loop only checks that each
					// lookup completes without throwing.
					for (spry.model.Test test : allTests) {
						pi.getResultForTest(test);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}

	}
}
