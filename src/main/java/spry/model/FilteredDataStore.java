/*
 * Wraps another DataStore and forwards every DataStore call to it unchanged, returning the inner
 * store's results and letting its exceptions, including UnsupportedOperationException, pass
 * straight through. The only state is the inner store reference and two predicates fixed at
 * construction. Every read, write, save, merge and clear acts on the inner store, so anyone else
 * holding that store sees the same changes.
 */
package spry.model;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import spry.input.DataFile;
import spry.model.bin.BinSummaryHolder;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestBinMapping;
import spry.model.test.TestHolder;
import spry.model.test.TestResultHolder;
import spry.util.ErrorStore;

public class FilteredDataStore implements DataStore{

    private Predicate<PartInsertion> partFilter;
    private Predicate<BasicSummary<?>> testFilter;

    private DataStore dataStore;

    /**
     * Stores the given store and predicates as passed, with no null check. A null ds only fails
     * later, with a NullPointerException on the first forwarded call.
     */
    public FilteredDataStore(DataStore ds, Predicate<PartInsertion> partFilter,
            Predicate<BasicSummary<?>> testFilter){
        this.dataStore = ds;
        this.partFilter = partFilter;
        this.testFilter = testFilter;
    }

    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
        return dataStore.getKeyNames();
    }

    @Override
    public Object getKey(String name) throws UnsupportedOperationException {
        return dataStore.getKey(name);
    }

    @Override
    public void setKey(String name, String value)
            throws UnsupportedOperationException {
        // Writes go through to the inner store rather than to a local copy, so a later getKey on
        // either object returns the new value.
        dataStore.setKey(name, value);
    }

    @Override
    public Iterator<String> getValueNames() throws UnsupportedOperationException {
        return dataStore.getValueNames();
    }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        return dataStore.getValue(valueName);
    }

    @Override
    public void setValue(String valueName, String value)
            throws UnsupportedOperationException {
        dataStore.setValue(valueName, value);
    }

    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException {
        return dataStore.getParentNames();
    }

    @Override
    public DataHolder getParent(String parentName)
            throws UnsupportedOperationException {
        return dataStore.getParent(parentName);
    }

    @Override
    public void setParent(String parentName, DataHolder parent)
            throws UnsupportedOperationException {
        dataStore.setParent(parentName, parent);
    }

    @Override
    public List<String> getSubListNames() throws UnsupportedOperationException {
        return dataStore.getSubListNames();
    }

    @Override
    public Iterable<? extends DataHolder> getSubList(String listName)
            throws UnsupportedOperationException {
        return dataStore.getSubList(listName);
    }

    /**
     * Orders by the inner store's comparison against o, so this wrapper sorts exactly where its
     * inner store would.
     */
    public int compareTo(DataStore o) {
        return dataStore.compareTo(o);
    }

    @Override
    public TestHolder getTestHolder() {
        return dataStore.getTestHolder();
    }

    @Override
    public PartResultHolder getPartResultHolder() {
        return dataStore.getPartResultHolder();
    }

    @Override
    public TestResultHolder getTestResultHolder() {
        return dataStore.getTestResultHolder();
    }

    @Override
    public BinSummaryHolder getBinSummaryHolder() {
        return dataStore.getBinSummaryHolder();
    }

    @Override
    public List<LotInsertion> getLotInsertions() {
        return dataStore.getLotInsertions();
    }

    @Override
    public int getDataFileCount() {
        return dataStore.getDataFileCount();
    }

    @Override
    public DataFile getDataFile(int index) {
        return dataStore.getDataFile(index);
    }

    /**
     * The listener is registered on the inner store, so its events reach the listener from the
     * inner store's side, not from this wrapper.
     */
    @Override
    public void addListener(DataStoreListener listener) {
        dataStore.addListener(listener);
    }

    @Override
    public boolean isSaveAllowed(StringBuffer errorString) {
        return dataStore.isSaveAllowed(errorString);
    }

    /**
     * Saving writes the inner store's content for df to output. Checking isSaveAllowed first is
     * left to the caller, as with the inner store.
     */
    @Override
    public void save(OutputStream output, DataFile df) {
        dataStore.save(output, df);
    }

    /**
     * Returns whatever the inner store's merge returns, not a new wrapper. The result therefore
     * carries none of this object's predicates.
     */
    @Override
    public DataStore mergeDataStore(DataStore newDs, boolean deleteSuperseded) {
        return dataStore.mergeDataStore(newDs, deleteSuperseded);
    }

    @Override
    public Set<String> getAllConditionNames() {
        return dataStore.getAllConditionNames();
    }

    /**
     * Clearing empties the inner store itself, which affects every other holder of that store.
     */
    @Override
    public void clear() {
        dataStore.clear();
    }

    @Override
    public TestBinMapping getTestBinMapping() {
        return dataStore.getTestBinMapping();
    }

    @Override
    public WaferMapConfiguration getWaferMapConfiguration() {
        return dataStore.getWaferMapConfiguration();
    }

    /**
     * Returns the inner store's ErrorStore, so errors recorded through either object land in the
     * same place.
     */
    @Override
    public ErrorStore getErrors() {
        return dataStore.getErrors();
    }

}
