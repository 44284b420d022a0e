package spry.model;

import spry.input.DataFile;
import spry.model.part.PartInsertion;
import spry.model.test.TestList;
import spry.model.test.TestResult;

/**
 * This is a base class to implement lightweight fetching of TestResult data.
 */
public abstract class AbstractLightweightTestResult implements TestResult {

    
    protected transient PartInsertion partInsertion;
    protected transient int recordNumber;

    @Override
    public abstract Test getTest();
    
    @Override
    public abstract void setTest(Test test);

    // Re-registers the current test under a new number and name, switching to
    // an already listed matching test when the insertion's TestList has one.
    protected void reAddTest(long number, String name) {
        Test test = getTest();
        if (test != null) {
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
            test.setNumber(number);
            test.setName(name);
            if (testList != null) {
            	testList.addTest(test);
            }
        }
    }
    
    public void setTest_num(long newValue) {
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
}
