/*
 * Builds a one-column table of validation error messages for a data store. When the columns are
 * built, an STDF store whose lot insertion is an StdfLotInsertion is first run through a chain of
 * checks, and each check appends messages to the store's ErrorStore. The table then copies those
 * errors into a list, which backs the row count, the row units and the cell values.
 * makeColumnLists has to run before getRowCount or getRowUnit, because the list stays null until
 * then. Flags read from NewOptionsManager turn some checks on or change the expected test counts.
 */
package spry.model.tables;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.ErrorStore;
import spry.util.NewOptionsManager;
import spry.util.ValidationError;

/**
 * Stores and formats stores of validation errors.
 */
public class ValidationErrorTableModel extends AbstractDataStoreBasedTableModel<ValidationError> {
    /**
     * Copy of the store's errors made by createErrorList; null until makeColumnLists has run.
     */
    private List<ValidationError> errorList = null;

    @Override
    public int getRowCount() {
        return errorList.size();
    }

    @Override
    protected void makeColumnLists() {
        // Validation runs before the error list is copied so that the messages it adds become
        // rows; a store of any other type shows only the errors it already holds.
        if (getDataStore() instanceof StdfDataStore) {
            validateStdf((StdfDataStore) getDataStore());
        }
        createErrorList();

        columnTypes = new Class[1];
        columnTypes[0] = String.class;

        columnNames = new String[1];
        columnNames[0] = "Error";
    }

    @Override
    public ValidationError getRowUnit(int index) {
        return errorList.get(index);
    }

    /**
     * Runs the validation tests on the input {@link StdfDataStore}.
     *
     * @param ds {@link StdfDataStore} to validate
     */
    public void validateStdf(StdfDataStore ds) {
        // All checks write into the same ErrorStore; none of them runs unless the lot insertion is
        // an StdfLotInsertion.
        if (ds.getLotInsertion() instanceof StdfLotInsertion) {
            validateWaferRecords(ds);
            validateBinRecords(ds);
            validatePcr(ds);
            validateTests(ds);
            validateTsr(ds);
            validateParts(ds);
            validateRecordTypeCounts(ds);
        }
    }

    private void validateTsr(StdfDataStore ds) {
        // Starts from every known test and removes each test that has a TSR with head number 0xFF
        // (255, the STDF all-heads summary); the tests left over are reported as having no
        // summary.
        Set<Test> summaryTsr = Sets.newHashSet();
        ds.getTestHolder().getTestList().getTests().forEach((test) -> summaryTsr.add(test));

        int tsrCount = ds.getTypeCount(StdfRecordTypes.TSR_TYPE);
        for (int i = 0; i < tsrCount; i++) {
            TSR tsr = (TSR) ds.getRecordByType(StdfRecordTypes.TSR_TYPE, i);
            if (tsr.getHead_num() == 0xFF) {
                summaryTsr.remove(tsr.getTest());
            }
        }

        summaryTsr.forEach((t) -> ds.getErrors().addError("No summary TSR found for " + t));
    }

    private void validateTests(StdfDataStore ds) {
        boolean expectUnit = NewOptionsManager.getInstance().optionIsTrue("Expect Unit for All Tests");

        ds.getTestHolder().getTestList().getTests().forEach((test) -> {
            if (test.getName() == null || test.getName().isEmpty()) {
                ds.getErrors().addError("Could not find name for test " + test.getNumber());
            }
            if (expectUnit && test.isParametric() && (test.getUnit() == null || test.getUnit().isEmpty())) {
                ds.getErrors().addError("Could not find unit for test " + test.toString());
            }

            // Limits are compared only when both are present, so a test with low 5.0 and high 1.0
            // is reported, while a test with only one limit is not.
            if (test.getLowLimit() != null && test.getHighLimit() != null) {
                if (test.getLowLimit() > test.getHighLimit()) {
                    ds.getErrors().addError(String.format("For test %s low limit %f > high limit %f", test.toString(),
                            test.getLowLimit(), test.getHighLimit()));
                }
            }
        });
    }

    private void validatePcr(StdfDataStore ds) {
        Set<Short> sites = new TreeSet<>(ds.getLotInsertion().getSites());

        // Only the presence of at least one head-255 PCR is reported on; null records are skipped.
        boolean summaryFound = false;
        int typeCount = ds.getTypeCount(StdfRecordTypes.PCR_TYPE);
        for (int i = 0; i < typeCount; i++) {
            PCR pcr = (PCR) ds.getRecordByType(StdfRecordTypes.PCR_TYPE, i);
            if (pcr != null) {
                if (pcr.getHead_num() == 0xFF) {
                    summaryFound = true;
                }else {
                    sites.remove(pcr.getSite_num());
                } 
            }
        }

        if (!summaryFound) {
            ds.getErrors().addError("No summary PCR found");
        }
    }

    private void validateBinRecords(StdfDataStore ds) {
        validateBinType(ds, StdfRecordTypes.SBR_TYPE, ds.getBinSummaryHolder().getSoftBinSummaries(), "SBR");
        validateBinType(ds, StdfRecordTypes.HBR_TYPE, ds.getBinSummaryHolder().getHardBinSummaries(), "HBR");
    }

    private <B extends Bin<B>> void validateBinType(StdfDataStore ds, byte type, BinSummaryList<?,B> bsl, String typeName) {
        ErrorStore es = ds.getErrors();

        Set<B> allBins = bsl.getAllBins();
        // Collects the bin numbers of all known bins, then drops each number that has a summary
        // record. For example, bins {1, 2, 5} with summary records for 1 and 5 leave 2 to be
        // reported.
        Set<Integer> softSummaries = allBins.stream().map((b) -> b.getNumber())
                .collect(Collectors.toSet());

        int brCount = ds.getTypeCount(type);
        for (int i = 0; i < brCount; i++) {
            BinSummary<B,TesterHeadSite> br = (BinSummary<B,TesterHeadSite>) ds.getRecordByType(type, i);
            // A record counts as a summary if either its head or its site number is 255.
            if (br.getSummaryGroup().getHeadNumber() == 255 || br.getSummaryGroup().getSiteNumber() == 255) {
                softSummaries.remove(br.getBin().getNumber());
            }
        }

        softSummaries.forEach((i) -> es.addError("No summary " + typeName + " found for " + i));
    }

    private void validateParts(StdfDataStore ds) {
        int testCount = ds.getTestHolder().getTestList().getTests().size();

        boolean expectAllTests = NewOptionsManager.getInstance().optionIsTrue("Expect All Tests For Every Passed Unit");
        boolean countedTestTimeAndBin = NewOptionsManager.getInstance().optionIsTrue("Store Part Test Time As Test");
        // When part test time and bin are stored as tests, the two extra pseudo-tests are removed
        // from the expected total.
        if (countedTestTimeAndBin) {
            testCount -= 2;
        }

        for (PartInsertion pi: ds.getPartResultHolder().getParts()) {
            if (pi instanceof PRR) {
                int observedTests = pi.getObservedTests();

                // The same two pseudo-tests come off the observed count, plus one more when the
                // part's test time is positive. For example, 12 observed with a test time of 3
                // gives 9.
                if (countedTestTimeAndBin) {
                    observedTests -= 2;
                    if (pi.getTestTime() > 0) {
                        observedTests -= 1;
                    }
                }

                int numTests = ((PRR) pi).getNum_test();
                if (observedTests != numTests) {
                    ds.getErrors().addError(String.format("For part %s observed test count %d != PRR test count field %d",
                            pi.toString(),
                            observedTests, numTests));
                }

                // A positive test time also lowers the expected total by one. For example, 20
                // listed tests with the option on give 18, or 17 for a timed part.
                int useTestCount = countedTestTimeAndBin && pi.getTestTime() > 0 ? testCount - 1 : testCount;
                // Only passed parts with fewer observed tests than expected are reported, and only
                // when the option is enabled; a part with more observed tests than expected is not
                // flagged here.
                if (!pi.isFailed() && useTestCount > observedTests && expectAllTests) {

                    ds.getErrors().addError(String.format("For passed part %s observed test count %d < total test count %d",
                            pi.toString(),
                            observedTests, useTestCount));

                }
            }
        }
    }


    private void validateWaferRecords(StdfDataStore ds) {
        // Wafer checks apply only when the store reports wafer data; each wafer record is looked
        // up as the first record of its type.
        if (!ds.isWaferData()) {
            return;
        }
        WIR wir = (WIR) ds.getRecordByType(StdfRecordTypes.WIR_TYPE, 0);
        WRR wrr = (WRR) ds.getRecordByType(StdfRecordTypes.WRR_TYPE, 0);
        WCR wcr = (WCR) ds.getRecordByType(StdfRecordTypes.WCR_TYPE, 0);
        ErrorStore es = ds.getErrors();

        if (wir == null) {
            es.addError("No WIR found for file with X/Y data");
        }
        if (wrr == null) {
            es.addError("No WRR found for file with X/Y data");
        }
        if (wcr == null) {
            es.addError("No WCR found for file with X/Y data");
        }

        // The site groups are compared only when both records exist, so a missing record produces
        // just its own "not found" error.
        if (wir != null && wrr != null && wir.getSite_grp() != wrr.getSite_grp()) {
            es.addError(String.format("WIR site group %d does not equal WRR site group %d", wir.getSite_grp(), wrr.getSite_grp()));
        }

    }

    private void validateRecordTypeCounts(StdfDataStore ds) {
        // Each type number is counted, and the name is used only in the message; a count of zero
        // passes, and only more than one is reported.
        validateCount(ds, (byte) 32, "FAR");
        validateCount(ds, (byte) 3, "MIR");
        validateCount(ds, (byte) 4, "MRR");
        validateCount(ds, (byte) 20, "WCR");

        int recordCount = ds.getRecordCount();
        // An MRR whose record number is below the store's total record count means later records
        // exist. For example, with 100 records an MRR numbered 98 is reported.
        MRR mrr = (MRR) ds.getRecordByType(StdfRecordTypes.MRR_TYPE, 0);
        if (mrr != null) {
            if (mrr.getRecordNumber() < recordCount) {
                ds.getErrors().addError("Records were found after the MRR");
            }
        }
    }

    private void validateCount(StdfDataStore ds, byte typeNum, String name) {
        int count = ds.getTypeCount(typeNum);
        if (count > 1) {
            ds.getErrors().addError("Saw " + count + " instead of expected 1 for record type " + name);
        }
    }

    /**
     * Edits are ignored, so the cells cannot be changed from the table.
     */
    @Override
    protected void setValue(Object aValue, int row, int column) {
    }

    @Override
    protected Object getValue(int row, int column) {
        // The single column shows each error's toString; any other column index yields null.
        if (column == 0) {
            return getRowUnit(row).toString();
        }

        return null;
    }

    private void createErrorList() {
        // The rows stay fixed after this copy, so errors added to the store later do not appear
        // until the columns are rebuilt.
        errorList = new ArrayList<ValidationError>(getDataStore().getErrors().getErrors());
    }
}
