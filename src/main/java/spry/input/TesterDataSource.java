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
import spry.util.Pair;
import spry.util.ValidationError;

/**
 * A source of data coming in from a tester, datalog or file. This is an abstraction for all sources that pass back test results and other information as the data is being read.
 * 
 * This interface does not describe where the data is coming from or how it is being read. It is merely a mechanism for reporting results to any other objects that care.
 * 
 */
public interface TesterDataSource {
	public static final String FINISHED_ADDING = "finishedAdding";
	/**
	 * Add a {@link java.util.function.Consumer> <{@link LotInsertion}>} that will be notified when a new {@link LotInsertion} (such as an {@link spry.reader.stdf.MIR} record) is found.
	 *
	 * @param listener the {@link java.util.function.Consumer> <{@link LotInsertion}>} to notify.
	 */
	public void registerNewLotListener(Consumer<LotInsertion> listener);

	/**
	 * Adds a {@link java.util.function.Consumer> <{@link PartInsertion}>} that will be notified when a new {@link PartInsertion} (such as an {@link spry.reader.stdf.PIR} record) is found.
	 *
	 * @param listener the {@link java.util.function.Consumer> <{@link PartInsertion}>} to notify
	 */
	public void registerStartNewDeviceListener(Consumer<PartInsertion> listener);

	/**
	 * Add a {@link java.util.function.Consumer> <{@link PartInsertion}>} that will be notified when a new {@link spry.reader.stdf.PRR} record is found.
	 *
	 * @param listener the {@link java.util.function.Consumer> <{@link PartInsertion}>}
	 */
	public void registerFinishDeviceListener(Consumer<PartInsertion> listener);

	/**
	 * Adds a {@link java.util.function.Consumer> <{@link Test}>} that will be notified when a new {@link Test} is found.
	 *
	 * @param listener the {@link java.util.function.Consumer> <{@link Test}>} to notify
	 */
	public void registerNewTestListener(Consumer<Test> listener);

	/**
	 * Registers the {@link TestFilter} that allows for filtering of individual test results as they are being read in.
	 *
	 * @param filter
	 *          The {@link TestFilter} to register
	 */
	public void registerTestFilter(TestFilter filter);

	/**
	 * Adds a {@link java.util.function.Consumer> <{@link BinSummary}>} that will be notified when a new {@link BinSummary} is found (such as a {@link spry.reader.stdf.SBR} or {@link spry.reader.stdf.HBR} record.
	 *
	 * @param listener {@link java.util.function.Consumer> <{@link BinSummary}>} to add
	 */
	public void registerNewBinSummaryListener(Consumer<BinSummary<?, ?>> listener);

	/**
	 * Add a {@link java.util.function.Consumer> <{@link TestResult}>} to be notified when a new {@link TestResult} (such as the results of a {@link spry.reader.stdf.PTR} record) is found.
	 *
	 * @param listener the {@link java.util.function.Consumer> <{@link TestResult}>} to notify
	 */
	public void registerNewTestResultListener(Consumer<TestResult> listener);

	/**
	 * Add a {@link java.util.function.Consumer> <{@link String}>} to be notified when a new {@link String} data entry has been found. This occurs when a datalog outputs a tag as text.
	 *
	 * @param listener the {@link java.util.function.Consumer> <{@link String}>} to notify when a string is found.
	 */
	public void registerNewTextDataEntryListener(Consumer<String> listener);

	/**
	 * Adds a {@link java.util.function.Consumer} of a {@link Pair} of {@link Long} values to be notified as parts are tested, along with how fast each part was tested.
	 *
	 * @param listener
	 *          the listener to notify
	 */
	public void registerNewTotalTestedListener(Consumer<Pair<Long, Long>> listener);

	/**
	 * Add a {@link PropertyChangeListener} to be notified when a new {@link DataRecord} (such as the results for a {@link spry.reader.stdf.PTR} record) is found.
	 * 
	 * @param listener
	 *          the {@link PropertyChangeListener} to notify
	 */
	public void registerProgressListener(PropertyChangeListener listener);

	/**
	 * Adds a {@link java.util.function.BiConsumer} to be notified every time a new {@link DataRecord} has been processed and a record number so that it can be labeled. The {@link TesterDataSource} notifies the user with every record. The listener is responsible for choosing how many records to put in each bin.
	 * 
	 * @param listener
	 *          the {@link java.util.function.BiConsumer} to notify
	 */
	public void registerRecordListener(BiConsumer<DataRecord, Integer> listener);

	/**
	 * Add a {@link java.util.function.BiConsumer} to be notified if a adjustCondition called. This allows the TesterDataSource to notify any interested listeners (such as recalculation based on the new information). This will be called for any conditions added/changed on a TestRecord such as {@link spry.reader.stdf.PCR} but conditions that are modifying the relationships in the model are particularly interesting.
	 *
	 * @param listener the {@link java.util.function.BiConsumer} to notify with the condition and value
	 */
	public void registerSetConditionListener(BiConsumer<String, String> listener);

	/**
	 * Add a {@link java.util.function.Consumer> <{@link ValidationError}>} to be notified if a data validation error is found. The {@link ValidationError} contains all the necessary information for the validation error.
	 *
	 * @param listener the {@link java.util.function.Consumer> <{@link ValidationError}>} to notify
	 */
	public void registerValidationListener(Consumer<ValidationError> listener);
}
