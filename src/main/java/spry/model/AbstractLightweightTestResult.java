/*
 * Models a test result that keeps only the part insertion, record number and test condition, and
 * reads everything else through its Test and PartInsertion. Subclasses supply the Test and the
 * storage of the TEST_FLG bits. Renaming or renumbering the test goes through reAddTest, which
 * keeps the insertion's TestList in step. The generic DataHolder view exposes the five names in
 * valueNames; keys, parents and sub-lists return null, and their setters do nothing.
 */
package spry.model;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import spry.input.DataFile;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.part.PartInsertion;
import spry.model.test.TestList;
import spry.model.test.TestResult;

/**
 * This is a base class to implement lightweight fetching of TestResult data.
 */
public abstract class AbstractLightweightTestResult implements TestResult {

	/**
	 * Registers a lightweight result class under the record type of the record it stands for, so that views
	 * find the type of every record of a record list.
	 */
	protected static void addTypeAs(Class<?> resultClass, Class<?> recordClass) {
		// The new type copies the record type's name, description, creator class and attribute
		// metadata but is bound to resultClass, so results of that class are described like the
		// record they stand for.
		DataRecordType rec = DataRecordTypeList.getInstance().getType(recordClass);
		DataRecordType type = new DataRecordType(resultClass, rec.getTypeName(), rec.getDescription(),
				rec.getCreatorClassName(), rec.getAttributeNames(), rec.getArrayIndexAttributes());
		// The derived type is marked not user-creatable, because it only mirrors an existing
		// record type.
		type.setUserCreatable(false);
		DataRecordTypeList.getInstance().addType(type);
	}

    
    /**
     * These fields are transient, so Java serialization skips them; condition is one value shared
     * by every condition index.
     */
    protected transient PartInsertion partInsertion;
    protected transient int recordNumber;
    protected transient TestConditionSet condition;

    /**
     * The order of this list is the order getValueNames yields, and each entry is one of the names
     * getValue matches.
     */
    public static final List<String> valueNames =
        Arrays.asList("Test#", "Test_Name", "Test Condition", "Result", "Passed");

    @Override
    public abstract Test getTest();
    
    @Override
    public abstract void setTest(Test test);

    /** @return bit {@code bit} of the record's TEST_FLG */
    protected abstract boolean isTestFlag(int bit);

    protected abstract void setTestFlag(int bit, boolean value);

    public void setTestFailed(boolean failed) {
        // TEST_FLG bit 7 holds the failed state, bit 6 the failed-invalid state, and bit 4 the
        // not-executed state.
        setTestFlag(7, failed);
    }

    public boolean isTestFailedInvalid() {
        return isTestFlag(6);
    }

    public void setTestFailedInvalid(boolean failedInvalid) {
        setTestFlag(6, failedInvalid);
    }

    public boolean isTestNotExecuted() {
        return isTestFlag(4);
    }

    // Re-registers the current test under a new number and name, switching to
    // an already listed matching test when the insertion's TestList has one.
    protected void reAddTest(long number, String name) {
        Test test = getTest();
        if (test != null) {
            // Nothing changes when both the number and the name are the same; a null name on
            // either side never counts as a match, so the test is re-registered.
            if (test.getNumber() == number && name != null && test.getName() != null && test.getName().equals(name)) {
                return;
            }
            TestList testList = null;
            if (partInsertion != null) {
            	LotInsertion li = partInsertion.getInsertion();
            	testList = li.getTestList();
            	if (testList != null) {
            	// First check if there is an existing test in the list which matches 
                    Test matchingTest = testList.getTest(number, name, test.getClass(), test.getProgram());
                    if (matchingTest != null) {
                    	setTest(matchingTest);
                    	return;
                    }
            		// Otherwise, find this existing test in the list and purge it
            		testList.removeTest(test);
            	}                
            }
            // The Test is renamed between its removal and its re-adding, so the list only ever
            // receives it with the new number and name.
            test.setNumber(number);
            test.setName(name);
            // Without an insertion or a TestList, only the Test object itself is changed.
            if (testList != null) {
            	testList.addTest(test);
            }
        }
    }
    
    public void setTest_num(long newValue) {
        // This keeps the current name. For example, test 100 "VDD" set to 200 becomes
        // reAddTest(200, "VDD"). A Test must already be set, because getTest() is dereferenced
        // directly.
        reAddTest(newValue, this.getTest().getName());
    }
    
    public void setTest_txt(String test_txt) {
        reAddTest(this.getTest().getNumber(), test_txt);
    }
    
    public int getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }
    
    public DataFile getSourceFile() {
        // The source file is derived from the part's insertion, which is also why setSourceFile
        // ignores its argument.
        if(this.getPart() != null && this.getPart().getInsertion() != null) 
            return this.getPart().getInsertion().getSourceFile();
        return null;
    }
    
    public void setSourceFile(DataFile df) {
        // This method is a no-op
    }

    @Override
    public PartInsertion getPart() {
        return partInsertion;
    }

    public String getPartId() {
        if (partInsertion != null) {
            return partInsertion.getId();
        }
        return null;
    }

    // Short.MIN_VALUE marks an unset location
    public Short getXLoc() {
        // The boxed Short lets callers tell a missing coordinate (null) from a real one. A stored
        // -32768 is reported as null.
        if (partInsertion != null && partInsertion.getXLocation() != Short.MIN_VALUE) {
            return partInsertion.getXLocation();
        }
        return null;
    }

    public Short getYLoc() {
        if (partInsertion != null && partInsertion.getYLocation() != Short.MIN_VALUE) {
            return partInsertion.getYLocation();
        }
        return null;
    }

    @Override
    public Float getLowLimit() {
        // Limits belong to the shared Test, so every result of that test reports the same values.
        if (this.getTest() == null) {
            return null;  
        } else {
            return this.getTest().getLowLimit();
        }
    }

    @Override
    public Float getHighLimit() {
        if (this.getTest() == null) {
            return null;  
        } else {
            return this.getTest().getHighLimit();
        }
    }

    @Override
    public void setPart(PartInsertion part) {
        this.partInsertion = part;
    }

    // head and site of the part the result belongs to
    public short getHead_num() {
        // With no part attached, head and site both read as 0.
        return partInsertion == null ? 0 : partInsertion.getHead_num();
    }

    public short getSite_num() {
        return partInsertion == null ? 0 : partInsertion.getSite_num();
    }

    // TEST_NUM and TEST_TXT of the record, read from its test
    public long getTest_num() { return getTest().getNumber(); }

    /**
     * Like getTest_num, this throws NullPointerException when no Test is set.
     */
    public String getTest_txt() { return getTest().getName(); }

    @Override
    public TestConditionSet getTestConditionN(int index) {
        // The index is ignored, so every index returns the single stored condition.
        return condition;
    }

    @Override
    public void setTestConditionN(int index, TestConditionSet condition) {
        this.condition = condition;
    }

    @Override
    public TestResult getLightweightCopy() {
        // The result is already lightweight, so no copy is made; the caller shares this object.
        return this;
    }

    @Override
    public boolean isFailed() {
        return isTestFailed();
    }

    @Override
    public boolean isFailedInvalid() {
        return isTestFailedInvalid();
    }

    public String getDescription() {
        // A missing Test leaves the test part empty, for example "Test , result 1.5".
        return "Test " + (getTest() == null ? "" : getTest().toString()) + ", result " + getResultString();
    }

    @Override
    public String toString() {
        return getResultString();
    }

    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException { return null; }

    @Override
    public Object getKey(String name) throws UnsupportedOperationException { return null; }

    @Override
    public void setKey(String name, String value) throws UnsupportedOperationException { }

    @Override
    public Iterator<String> getValueNames() throws UnsupportedOperationException { return valueNames.iterator(); }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        Test test = getTest();
        // An unknown name yields null. "Passed" is the negation of isTestFailed. A null valueName
        // throws NullPointerException at the first equals call.
        if (valueName.equals("Test#")) { return test == null ? null : test.getNumber(); }
        if (valueName.equals("Test_Name")) { return test == null ? null : test.getName(); }
        if (valueName.equals("Test Condition")) { return condition; }
        if (valueName.equals("Result")) { return getResultString(); }
        if (valueName.equals("Passed")) { return !isTestFailed(); }
        return null;
    }

    @Override
    public void setValue(String valueName, String value) throws UnsupportedOperationException { }

    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException { return null; }

    @Override
    public DataHolder getParent(String parentName) throws UnsupportedOperationException { return null; }

    @Override
    public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException { }

    @Override
    public List<String> getSubListNames() throws UnsupportedOperationException { return null; }

    /**
     * The List return type narrows the Iterable declared by DataHolder.
     */
    @Override
    public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException { return null; }
}
