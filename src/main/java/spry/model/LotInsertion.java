/*
 * Defines the contract for one test insertion of a lot, gathering its timing, lot and sub-lot
 * identity, operator, program and test-step metadata, equipment, wafers, bin and site summaries,
 * part counts and backing data store behind getters and setters. It extends several holder
 * interfaces, so one implementation serves as the test, bin-summary and data holder for the
 * insertion. Only the setup-time getter and the combined lot/sub-lot label have default bodies;
 * everything else is left to implementations.
 */
package spry.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import spry.input.DataFile;
import spry.model.bin.BinSummaryHolder;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.Equipment;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestHolder;

/**
 * Lot Test Insertion
 */

public interface LotInsertion extends Serializable, Comparable<LotInsertion>, TestHolder,
		BinSummaryHolder, DataHolder, Insertion {
	void setSetupTime(Date date);
	
	/**
	 * Returns null unless an implementation overrides it, so callers must allow for a missing
	 * setup time even where setSetupTime stores a value.
	 */
	default Date getSetupTime() {
		return null;
	}

	Date getFinishTime();

	void setFinishTime(Date date);

	Lot getLot();

	void setLot(Lot lot);
	
	String getOperator();

	void setOperator(String operator);

	String getOperation();

	void setOperation(String operation);
	
	String getPartType();

	void setPartType(String part);

	Program getProgram();

	void setProgram(Program program);

	String getRetestCode();

	void setRetestCode(String insNo);

	Date getStartTime();

	void setStartTime(Date date);

	int getStationNumber();

	void setStationNumber(int stationNumber);

	void setSubLotLabel(String subLotLabel);

	String getSubLotLabel();
	
	/**
	 * Builds the label from the inherited getId(): a null or empty sub-lot label yields the id
	 * alone, otherwise the id, a hyphen and the label, so id "A123" with sub-lot "2" gives
	 * "A123-2".
	 */
	default String getLotSubLotLabel() {
		String slLabel = getSubLotLabel();
		if (slLabel == null || slLabel.isEmpty())
			return getId();
		StringBuilder sb = new StringBuilder(getId());
		sb.append("-");
		sb.append(slLabel);
		return sb.toString();
	}

	Set<Wafer> getWafers();

	void setWafers(final Set<Wafer> wafers);

	Wafer getWafer(String label, String subLotLabel);

	Set<TestConditionSet> getTestConditionSets(Set<TestConditionSet> dummyRet);

	void setTestConditionSets(HashSet<TestConditionSet> tcsList);

	String getTemperature();

	void setTemperature(String temperature);

	String getTestCode();

	void setTestCode(String protocol);

	Equipment getTesterNode();

	void setTesterNode(Equipment tester_node);

	void decrementCountsForRemovedPartResult(PartInsertion resX);

	boolean isHasXYData();

	ModeCode getTestMode();

	void setTestMode(ModeCode testMode);

	BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries();

	BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries();

	DataStore getDataStore();

	void setDataStore(DataStore dataStore);

	String toString();

	TesterHeadSite getHeadSite(int i, int j, boolean create);
	
	DataFile getSourceFile();

	void setSourceFile(DataFile sourceFile);
	
	int getTestCount();
	
	int getPartResultCount();
	
	int getFailedPartCount();
	
	/**
	 * Unlike the failed-part count, this returns a boxed Integer, so callers must allow for null.
	 */
	Integer getGoodPartCount();
	
	String getUserComment();
	
	void setUserComment(String userComment);
	
	float getPercentFailed();
	
	/**
	 * The setter takes a boxed Float, so null can be passed, while getPercentFailed returns a
	 * primitive float; each implementation decides what null maps to.
	 */
	void setPercentFailed(Float percentFailed);
	
	void clear();
	
	void addSiteGroup(TestSiteGroup siteGroup);
	
	Map<Integer, TestSiteGroup> getSiteGroups();
	
	void addPartResult(PartInsertion partResult);
	
	Set<Short> getSites();
	
	Integer getMaxSite();

	BasicSummaryList<TesterHeadSite> getBasicSummaryList();
	
	Equipment getHandler();
	
	void setHandler(Equipment handler);
	
	Equipment getProbeCard();
	
	void setProbeCard(Equipment probeCard);

	Equipment getLoadBoard();

	void setLoadBoard(Equipment loadBoard);
	
	String getSetup();
	
	void setSetup(String setup);
	
	String getTopFailureTestStr(int rank);

	/**
	 * Pairs with getTopFailureTestStr, which reads back the test label stored under the same rank.
	 */
	void setTopFailureTestStr(int rank, String testLabel);

	void setFoundry(String foundry);
	
	String getFoundry();
	
	String getPackage();
	
	String getProcess();

	TestedCounts getTestedCounts();
	
	void setTestType(TestType testType);
	
	TestType getTestType();
	
	void setTestStep(TestStep testStep);
	
	TestStep getTestStep();

	void setTestStage(String testStage);
	
	String getTestStage();

	PartResultHolder getPartResultHolder();

	void setAvgTestTime(Double avgTestTime);
	
	Double getAvgTestTime();}
