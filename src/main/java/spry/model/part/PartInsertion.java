package spry.model.part;

import java.io.Serializable;
import java.util.Collection;

import spry.model.DataHolder;
import spry.model.LotInsertion;
import spry.model.Partitionable;
import spry.model.PassFailHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.Wafer;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;
import spry.model.equipment.TesterHeadSiteHolder;
import spry.model.test.TestResult;
import spry.stdf.RecordList;

/**
 * This interface represents the results from one  
 * "touchdown" (i.e., one insertion of one device).
 *
 */
public interface PartInsertion
    extends Comparable <PartInsertion>, Serializable, 
	    DataHolder, TesterHeadSiteHolder, PassFailHolder, Partitionable
{

    /**
     * @return String
     */
    @Override
    public String getId();

    /**
     * @param id
     */
    public void setId(String id);

    /**
     * Method setComment.
     * 
     * @param comment
     *                String
     */
    public void setComment(String comment);

    /**
     * @return String
     */
    public String getDescription();

    /**
     * @param description
     */
    public void setDescription(String description);

    /**
     * @return short
     */
    public short getXLocation(); 
    

    /**
     * @param x
     */
    public void setXLocation(short x);

    /**
     * @return short
     */
    public short getYLocation();
    

    /**
     * @param y
     */
    public void setYLocation(short y);
    
    /**
     * Flag indicating whether the xy coordinates for this part insertion are
     * valid or not.
     * 
     * @return boolean
     */
    public boolean hasValidXY();

    /**
     * @param validXY
     */
    public void setValidXY(boolean validXY);
    
    /**
     * Method getIndex.
     * 
     * @return int
     */
    @Override
    public int getIndex();

    /**
     * Method setIndex.
     * 
     * @param index
     *                int
     */
    public void setIndex(int index);


    /**
     * @return HardBin 
     */
    @Override
    public HardBin getHardwareBin();    
    
    /**
     * @param hardBinName
     * 		  HardBin 
     */
    public void setHardwareBin(HardBin hardBinName);


    /**
     * @return SoftBin
     */
    @Override
    public SoftBin getSoftwareBin();
    
    /**
     * @param softBinName
     * 		  SoftBin
     */
    public void setSoftwareBin(SoftBin softBinName);
    
    

    /**
     * Returns whether testing was aborted on this part.
     * 
     * @return boolean
     */
    public boolean isPartTestingAborted();

    /**
     * @param partTestingAborted
     * 		  boolean
     */
    public void setPartTestingAborted(boolean partTestingAborted);

    /**
     * Returns whether this part was retested, or not. 
     * 
     * @return boolean
     */
    public boolean isRetestedPart();
    

    /**
     * @param retestedPart
     */
    public void setRetestedPart(boolean retestedPart);
    
    /**
     * @return boolean
     */
    public boolean isPartFailed();


    /**
     * @param partFailed
     */
    public void setPartFailed(boolean partFailed);

    
    /**
     * Method setInsertion.
     * 
     * @param insertion
     *                LotInsertion
     */
    public void setInsertion(LotInsertion insertion);
    
    /**
     * Method getInsertion.
     * 
     * @return LotInsertion
     */
    @Override
    public LotInsertion getInsertion();

    
    /**
     * Return the number of active sites during this part's 
     * insertion.
     * @return int
     */
    public int getMaxMeasurementSites();

    
    /**
     * Method setMaxMeasurementSites.
     * @param maxMeasurementSites int
     */
    public void setMaxMeasurementSites(int maxMeasurementSites);    

    /**
     * Method isSuperseded.
     * 
     * @return boolean
     */
    public boolean isSuperseded();

    /**
     * @param superseded
     */
    public void setSuperseded(boolean superseded);

    /**
     * Method setSupersededByFlag.
     *
     * @param supercededByFlag
     *                boolean
     */
    public void setSupersededByFlag(boolean supercededByFlag);
    
    /**
     * This method obtains the TesterHeadSite from within the part insertion.
     * 
     * @return The TesterHeadSite associated with this part insertion.
     */
    @Override
    public TesterHeadSite getHeadSite();

    /**
     * This method allows for the "Head Site" (a site from a tester) to be 
     * associated with this part.
     * 
     * @param headSite
     * 		TesterHeadSite
     */
    public void setHeadSite(TesterHeadSite headSite);
    
    /**
     *     
     * This method allows for the retrieval of a testResult, as created by the
     * TestResult interface. This method searches for a result, by test, and 
     * returns the result.
     * 
     * @param test Test
     * @return TestResult
     */
    public TestResult getResultForTest(Test test);
    
    /**
     * Method changeResult.
     * @param test Test
     * @param result String
     * @param conditionSet TestConditionSet
     */
    public void changeResult(Test test, String result, TestConditionSet conditionSet);
    
    /**
     * This method returns a count of the test results that have arrived for a given part insertion.
     * @return int
     */
    public int getResultCount();
    
    /**
     * This method gets the time to test.
     * 
     * @return long
     */
    public long getTestTime();

    /**
     * This method sets the time to test. 
     * 
     * @param testTime
     * 		long
     */
    public void setTestTime(long testTime);               

    /**
     * Method getFailedTests.
     * @return Collection<Test>
     */
    public Collection <Test> getFailedTests();

    /**
     * This is method is used to set a collection of test condition sets associated
     * with this part.
     * 
     * @param testConditionSets
     * 		Collection<TestConditionSet>
     */
    public void setTestConditionSets (Collection <TestConditionSet> testConditionSets);
    
    /**
     * This is method is used to get a collection of test condition sets associated
     * with this part.
     * 
     * @return
     * 		Collection<TestConditionSet> 
     */
    public Collection <TestConditionSet> getTestConditionSets();

    
    /**
     * This method is used to set the partResultList.
     * 
     * @param partResultList RecordList
     */
    public void setPartResultList(RecordList partResultList);
    
    /**
     * This method is used to get the partResultList.
     * 
     * @return RecordList
     */
    public RecordList getPartResultList();    

    /**
     * This method is used to get the number of tests observed on a given part.
     * 
     * @return int
     */
    int getObservedTests();

    /**
     * This method is used to set the number of tests observed on a given part.
     * 
     * @param observedTests
     * 		int
     */
    void setObservedTests(int observedTests);    

    /**
     * This method is used to get the wafer that this part was on. 
     * 
     * @return
     * 		Wafer
     */
    @Override
    public Wafer getWafer();

    /**
     * This method is used to set the wafer that this part was on. 
     * 
     * @param wafer
     * 		Wafer 
     */
    public void setWafer(Wafer wafer);
    
    /**
     * This method is used to reassign the part id, optionally retaining its "pass/fail" status.
     *  
     * @param newId
     * 		String
     * @param keepStatus
     * 		boolean
     */
    public void reassignId(String newId, boolean keepStatus);

	/**
	 * Method setTimestamp.
	 * @param timestamp String
	 */
	public void setTimestamp(String timestamp);

	/**
	 * Method getTimestamp.
	 * @return String
	 */
	public String getTimestamp();

	/**
	 * Returns the serialNumber.
	 * @return String
	 */
	public String getSerialNumber();

	/**
	 * Sets the serialNumber.
	 * 
	 * @param serialNumber
	 * 		The subject of the assignment.
	 */
	public void setSerialNumber(String serialNumber);
	
	public final static short INVALID_COORDINATE=Short.MIN_VALUE;
}
