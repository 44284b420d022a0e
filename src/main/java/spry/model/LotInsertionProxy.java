/*
 * Holds the header and summary data of one lot insertion (lot, times, station, equipment, program,
 * counts and labels) in plain fields set through setters. Most part-level, bin, site and
 * DataHolder methods of the interface return null, false or nothing. Tester type has no field of
 * its own: it is stored as the model of the tester node Equipment, which setTesterType creates on
 * demand and setTesterNode carries forward. Equality and hash code use only the lot and the source
 * file, and ordering is handed to LotInsertionComparer. The test type and the failed part count
 * are derived from other fields when asked for.
 */
package spry.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import spry.input.DataFile;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestList;
import spry.model.util.LotInsertionComparer;

public class LotInsertionProxy implements LotInsertion {
    private static final long serialVersionUID = 1L;

    private Lot lot;
    private Date startTime;
    private Date finishTime;
    private int stationNumber;
    private ModeCode testMode;
    private String retestCode;
    private Date burnInTime;
    private String partType;
    private Equipment         testerNode;
    private Equipment         handler;
    private Equipment         probeCard;
    private Equipment         loadBoard;
    private Program program;

    /**
     * A TreeSet keeps wafers in their natural order, so each Wafer added must be comparable with
     * the others or the add throws ClassCastException.
     */
    private Set<Wafer> wafers = new TreeSet<>();
    private String subLotLabel;
    private String operator;
    private String operation;
    private String testCode;
    private String temperature;
    private DataFile sourceFile;
    private String userComment;
    private int testCount;
    private int partResultCount;
    private int goodPartCount;
    /**
     * NaN marks a failure fraction that was never set; getFailedPartCount then yields 0, because
     * casting NaN to int gives 0.
     */
    private float percentFailed = Float.NaN;
    
    /**
     * Keyed by head number; the TreeMap returns groups in ascending head order.
     */
    Map<Integer, TestSiteGroup> siteGroups = new TreeMap<Integer, TestSiteGroup>();

    /**
     * Allocated on the first setTopFailureTestStr call and grown on demand; null means nothing has
     * been set yet.
     */
    private String[] topFailureTestStr = null;

    /**
     * Left null until getTestType derives it from the attached equipment or setTestType assigns
     * it.
     */
    private TestType          testType;
    private TestStep          testStep;
    private String            testStage;
    private String            foundry;
    private Date              setupTime;
    private Double            avgTestTime;


    private String setup;



    public LotInsertionProxy(){
      }

    /**
     * No part results are held here, so this and the other part-level queries below return null
     * and callers must handle that.
     */
    public PartResultHolder getPartResultHolder() {
        return null;
    }

    public Date getBurnInTime() {
        return burnInTime;
    }

    public void setBurnInTime(Date burnInTime) {
        this.burnInTime = burnInTime;
    }

    @Override
	public Set<Wafer> getWafers() {
        // Returns the live set, not a copy, so changes by the caller show up in this object.
        return wafers;
    }

    @Override
	public void setWafers(Set<Wafer> wafers) {
        this.wafers = wafers;
    }

    public Wafer getWafer(String waferLotId, String waferId) {
        return null;
    }

    public String getSubLotLabel() {
        return subLotLabel;
    }

    public void setSubLotLabel(String subLotLabel) {
        this.subLotLabel = subLotLabel;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public Lot getLot() {
        return lot;
    }

    public void setLot(Lot lot) {
        this.lot = lot;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getPartType() {
        return partType;
    }

    public void setPartType(String partType) {
        this.partType = partType;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public String getRetestCode() {
        return retestCode;
    }

    public void setRetestCode(String retestCode) {
        this.retestCode = retestCode;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getStationNumber() {
        return stationNumber;
    }

    public void setStationNumber(int stationNumber) {
        this.stationNumber = stationNumber;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getTestCode() {
        return testCode;
    }

    public void setTestCode(String testCode) {
        this.testCode = testCode;
    }

    public Equipment        getTesterNode() {
        return testerNode;
    }

    /**
     * The old model is read before the field is replaced, since afterwards the previous node is
     * gone; the incoming Equipment object itself is modified. Example: old node model "X", new
     * node model null, so the new node ends with model "X". With no previous node, oldType stays
     * null and setModel(null) changes nothing.
     */
    public void setTesterNode(Equipment testerNode) {
        // keep the tester type of the previous node when the new one has none
        String oldType = null;
        if (this.testerNode != null) {
            oldType = this.testerNode.getModel();
        }
        this.testerNode = testerNode;
        if (testerNode != null && testerNode.getModel() == null) {
            testerNode.setModel(oldType);
        }
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * The tester type is read from the tester node, so it is null whenever no node is set.
     */
    public String getTesterType() {
        if (testerNode == null) {
            return null;
        }
        return testerNode.getModel();
    }

    /**
     * A bare Equipment is created when none exists so the type has somewhere to live; a later
     * setTesterNode with a model-less node then inherits this type.
     */
    public void setTesterType(String testerType) {
        if (testerNode == null) {
            testerNode   = new Equipment();
        }
        testerNode.setModel(testerType);
    }

    public Equipment getHandler() {
        return handler;
    }

    public void setHandler(Equipment handler) {
        this.handler = handler;
    }


    @Override
	public Set<Short> getSites() {
        return null;
    }

    @Override
	public void addPartResult(PartInsertion part) {
    }

    public Equipment getProbeCard() {
		return this.probeCard;
	}


	public void setProbeCard(Equipment value) {
	this.probeCard = value;
		}

	public String getSetup() {
		return this.setup;
	}

	public void setSetup(String value) {
	this.setup = value;
	}

	public Equipment getLoadBoard() {
		return this.loadBoard;
	}

	public void setLoadBoard(Equipment value) {
		this.loadBoard = value;
	}

    public ModeCode getTestMode() {
		return testMode;
	}

    /**
     * @param testMode the testMode to set
     */
    public void setTestMode(ModeCode testMode) {
		this.testMode = testMode;
	}

	/**
	 * Given a String with a value for a test mode, sets the testMode field based on
	 * that value.
	 * @param value The test mode value.
	 */
	public void setTestMode(String value) {
	    // A null string keeps the mode null, unlike ModeCode.parse, which would give P. Any other
	    // string goes through parse, so an unrecognised value such as "Z" becomes P.
	    this.testMode = (value == null)? null : ModeCode.parse(value);
	}


	public Iterator<PartInsertion> getPartResults() {
        return null;
    }


    @Override
    public int getPartResultCount() {
        return partResultCount;
    }

    public void setPartResultCount(int value) {
        partResultCount = value;
    }

    @Override
    public Integer getGoodPartCount() {
        return goodPartCount;
    }

    public void setGoodPartCount(Integer goodPartCount) {
        this.goodPartCount = goodPartCount;
    }


    /**
     * percentFailed is multiplied in directly, so it is treated as a fraction from 0 to 1 and the
     * result is rounded down. Example: 200 parts at 0.125 gives 25; 10 parts at 0.333 gives 3.33,
     * floored to 3; when the fraction is unset (NaN), the result is 0.
     */
    public int getFailedPartCount() {
        return (int) Math.floor(partResultCount * percentFailed);
    }

    @Override
	public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
        return null;
    }

    @Override
	public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
        return null;
    }


    @Override
    public DataStore getDataStore() {
        return null;
    }

    @Override
    public void setDataStore(DataStore dataStore) {
    }

    @Override
	public TesterHeadSite getHeadSite(int head, int site, boolean create) {
        return null;
    }

    @Override
    public DataFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public void setSourceFile(DataFile sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Override
    public int getTestCount() {
        return testCount;
    }

    /**
     * @param testCount The number of tests run
     */
    public void setTestCount(int testCount) {
        this.testCount = testCount;
    }

    @Override
    public String getUserComment() {
        return userComment;
    }

    @Override
    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    /**
     * Test if this lot insertion is the same as the other by comparing the lot and the source file.
     */
    @Override
	public boolean equals(Object other) {
        // instanceof rejects null but accepts any LotInsertion implementation, so a proxy can
        // equal another kind of insertion that has the same lot and source file. Objects.equals
        // treats two null lots or two null files as equal.
        if (!(other instanceof LotInsertion)) {
            return false;
        }
        LotInsertion lotInsertion = (LotInsertion) other;
        if(Objects.equals(lotInsertion.getLot(), this.getLot()) &&
           Objects.equals(lotInsertion.getSourceFile(), this.getSourceFile())) {
            return true;
        }

        return false;

    }


    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal insertions get equal hash
        // codes.
        return Objects.hash(getLot(), getSourceFile());
    }


    @Override
	public int compareTo(LotInsertion other) {
        // A null argument sorts after this insertion; every other comparison is decided by
        // LotInsertionComparer.compareLots.
        if(other == null)
            return -1;

        return LotInsertionComparer.compareLots(this, other);
    }


    /**
     * Each call builds a new empty list, so the iterator never yields anything.
     */
    public Iterator<? extends Object> getChildren() {
        LinkedList<? extends Object> list = new LinkedList<>();
        return list.iterator();
    }

    public Object getChild(int index) {
        return null;
    }

    public int getChildCount() {
        return 0;
    }

    public Object getParent() {
        return null;
    }

    /**
     * No per-test failure data is held, so this returns null, while the no-argument
     * getPercentFailed returns the stored fraction.
     */
    public Float getPercentFailed(Test test) {
        return null;
    }

    public float getPercentFailed(){
        return percentFailed;
    }

    public void setPercentFailed(Float value){
        percentFailed = value;
    }

    /***********************************************
     * Implement DataHolder interface
     **********************************************/
    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Object getKey(String name) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public void setKey(String name, String key) throws UnsupportedOperationException {

    }

    @Override
    public Iterator<String> getValueNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public void setValue(String valueName, String value) throws UnsupportedOperationException {

    }

    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public DataHolder getParent(String parentName) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
    }

    @Override
    public List<String> getSubListNames() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
        return null;
    }
    // End of DataHolder interface

    @Override
    public void clear() {
        // Each collection is emptied before its reference is dropped, so any caller still holding
        // the set or map sees it empty. Afterwards getWafers and getSiteGroups return null. The
        // lot and source file are kept, so equals, hashCode and getId still behave as before.
        wafers.clear();
        wafers               = null;
        siteGroups.clear();
        siteGroups           = null;
        testerNode           = null;
        handler              = null;
        probeCard            = null;
        loadBoard            = null;
        program              = null;
    }

    @Override
	public String getId() {
        // With no lot attached the id is the empty string rather than null.
        if (lot == null) {
	  	      return "";
	  	  }
        return lot.getLotid();
    }

    @Override
	public void addSiteGroup(TestSiteGroup group) {
		if (group != null) {
		    // Null groups are ignored. A second group with the same head number replaces the
		    // earlier one.
		    siteGroups.put(group.getHeadNumber(), group);
		}
	}

    @Override
    public Map<Integer, TestSiteGroup> getSiteGroups(){
        // The live map is returned, so a caller's changes alter this insertion's site groups.
        return siteGroups;
    }

    public BasicSummaryList<TesterHeadSite> getBasicSummaryList() {
        return null;
    }

	  public Integer          getMaxSite(){
	      return null;
	  }

    public void   setFoundry(String value){
        this.foundry = value;
    }
    @Override
	public String getFoundry(){
        return this.foundry;
    }

    @Override
	public String  getPackage(){
        return null;
    }
    @Override
	public String  getProcess(){
        return null;
    }
    public String getTopFailureTestStr(int index){
        // When nothing has been stored yet, this returns an empty string. A slot inside the array
        // that was never set returns null instead.
        if (topFailureTestStr == null){
            return "";
        }
        return topFailureTestStr[index];
    }
    public void setTopFailureTestStr(int index, String topFailureTestStr){
        if (this.topFailureTestStr == null){
            // The first allocation has at least three slots: index 0 gives length 3, index 5 gives
            // length 6.
            this.topFailureTestStr = new String[index < 3 ? 3 : index+1];
        }
        else if(this.topFailureTestStr.length <= index){
            String[] newArr = new String[index+1];
            System.arraycopy(this.topFailureTestStr, 0, newArr, 0, this.topFailureTestStr.length);
            this.topFailureTestStr = newArr;
        }
        this.topFailureTestStr[index] = topFailureTestStr;
    }
     public TestList getTestList(){
        // Delegates to the program, so a program must be set before this is called.
        return program.getTestList();
    }
    @Override
	public TestedCounts getTestedCounts(){
        return null;
    }

    public TestType getTestType() {
	  // Derived once and cached: a probe card means WS, otherwise FT whether or not a handler is
	  // present. Equipment attached after the first call does not change the cached value.
	  if ( testType == null ){
	      if ( probeCard != null ){
		  testType = TestType.WS;
	      }
	      else
	      if ( handler != null ){
		  testType = TestType.FT;
	      }
	      else {
		  testType = TestType.FT;
	      }
	  }
      return testType;
  }

  public void setTestType(TestType value) {
      // Passing null clears the cache, so the next getTestType derives the type from the equipment
      // again.
      this.testType = value;
  }
  /**
   * Get the stage or step in the Semiconductor Manufacturing Process.
   */
    @Override
	public TestStep getTestStep() {
        return testStep;
    }
    /**
     * Set the stage or step in the Semiconductor Manufacturing Process.
     */
    public void setTestStep(TestStep value) {
        this.testStep = value;
    }
    /**
     * Set the stage or step in the Semiconductor Manufacturing Process.
     */
    public void setTestStage(String value) {
        // The stage string is kept apart from the TestStep value; setting one leaves the other
        // unchanged.
        this.testStage = value;
    }
    /**
     * Get the stage or step in the Semiconductor Manufacturing Process.
     */
    public String getTestStage() {
        return testStage;
    }

    @Override
	public Set<TestConditionSet> getTestConditionSets(Set<TestConditionSet> partialSet) {
        return null;
    }

    @Override
	public void setTestConditionSets(HashSet<TestConditionSet> testConditionSets) {
    }

    @Override
	public void decrementCountsForRemovedPartResult(PartInsertion part) {
    }

    @Override
	public boolean isHasXYData() {
        return false;
    }

    public Date getSetupTime(){
         return setupTime;
         }
    public void setSetupTime(Date value){
          this.setupTime = value;
      }

 public void setAvgTestTime(Double value){
    this.avgTestTime = value;
 }
 public Double getAvgTestTime(){
        return avgTestTime;
    }

}
