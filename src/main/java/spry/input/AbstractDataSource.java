/*
 * Holds one callback slot for each kind of event a tester data source reports, plus a
 * PropertyChangeSupport for progress, each filled through its register method. The protected
 * fields let subclasses reach these callbacks. Every register method except
 * registerProgressListener overwrites its slot, so a later registration replaces the earlier one;
 * progress listeners accumulate instead.
 */
package spry.input;

import java.beans.PropertyChangeListener;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.bin.BinSummary;
import spry.model.part.PartInsertion;
import spry.model.test.TestFilter;
import spry.model.test.TestResult;
import spry.util.ValidationError;

/**
 * Root object for all data storage objects
 *
 */
public abstract class AbstractDataSource implements TesterDataSource {
    /**
     * Each listener slot starts null and stays null until its register method is called, so any of
     * them may be absent.
     */
    protected Consumer<LotInsertion> lotInsertionListener = null;
    protected Consumer<PartInsertion> partStartListener = null;
    protected Consumer<PartInsertion> partFinishListener = null;
    protected Consumer<Test> testListener = null;
    protected Consumer<BinSummary<?, ?>> binSummaryListener = null;
    protected Consumer<TestResult> testResultListener = null;
    protected Consumer<String> textDataListener = null;
    protected Consumer<spry.util.Pair<Long, Long>> totalTestedListener = null;
    protected BiConsumer<String, String> setConditionListener = null;
    /**
     * Holds the registered filter; null means none has been registered yet.
     */
    protected TestFilter keepTestFilter = null;
    protected BiConsumer<DataRecord, Integer> dataRecordListener = null;

    /**
     * Created with this object as the event source, so progress events name this data source;
     * unlike the single slots, it can hold several listeners.
     */
    protected java.beans.PropertyChangeSupport progressSupport = new java.beans.PropertyChangeSupport(this);
    protected Consumer<ValidationError> validationErrorListener = null;

    @Override
    public void registerNewLotListener(Consumer<LotInsertion> c) {
        // Plain assignment: passing null clears the slot, and a second call drops the first
        // listener.
        lotInsertionListener = c;
    }

    @Override
    public void registerValidationListener(Consumer<ValidationError> c) {
        validationErrorListener = c;
    }

    @Override
    public void registerFinishDeviceListener(Consumer<PartInsertion> c) {
        partFinishListener = c;
    }

    @Override
    public void registerStartNewDeviceListener(Consumer<PartInsertion> c) {
        partStartListener = c;
    }

    @Override
    public void registerNewTestListener(Consumer<Test> c) {
        testListener = c;
    }

    @Override
    public void registerNewBinSummaryListener(Consumer<BinSummary<?, ?>> c) {
        binSummaryListener = c;
    }

    @Override
    public void registerNewTestResultListener(Consumer<TestResult> c) {
        testResultListener = c;
    }

    @Override
    public void registerNewTextDataEntryListener(Consumer<String> c) {
        textDataListener = c;
    }

    @Override
    public void registerProgressListener(PropertyChangeListener l) {
        // Adds to the existing listeners rather than replacing them.
        progressSupport.addPropertyChangeListener(l);
    }

    @Override
    public void registerNewTotalTestedListener(Consumer<spry.util.Pair<Long, Long>> testedFailedCountListener) {
        totalTestedListener = testedFailedCountListener;
    }

    @Override
    public void registerTestFilter(TestFilter tf) {
        keepTestFilter = tf;
    }

    @Override
    public void registerRecordListener(BiConsumer<DataRecord, Integer> c) {
        dataRecordListener = c;
    }

    @Override
    public void registerSetConditionListener(BiConsumer<String, String> c) {
        setConditionListener = c;
    }
}
