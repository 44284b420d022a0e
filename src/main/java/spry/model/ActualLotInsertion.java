package spry.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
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
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.model.util.LotInsertionComparer;

/**
 * A lot insertion read from a data file: the lot and program information, the
 * parts with their results and the bin summaries of one test insertion.
 */
public class ActualLotInsertion implements LotInsertion {
	private static final long serialVersionUID = 1L;

	private Lot lot;
	private Date setupTime;
	private Date startTime;
	private Date finishTime;
	private int stationNumber;
	private ModeCode testMode;
	private String retestCode;
	private String partType;
	private String operator;
	private String operation;
	private String testCode;
	private String temperature;
	private String subLotLabel = "";
	private String userComment;
	private String auxFile;
	private String setup;
	private String foundry;
	private Program program;
	private Equipment testerNode;
	private Equipment handler;
	private Equipment probeCard;
	private Equipment loadBoard;
	private Equipment dib;
	private Equipment cable;
	private Equipment contactor;
	private Equipment laser;
	private TestType testType;
	private TestStep testStep;
	private String testStage;
	private Double avgTestTime;
	private float percentFailed = Float.NaN;
	private String[] topFailureTestStr = null;
	private boolean hasXYData = false;
	private TestedCounts testedCounts = new TestedCounts();

	private Set<Wafer> wafers = new TreeSet<>();
	private Map<Integer, TestSiteGroup> siteGroups = new TreeMap<>();
	private HashSet<TestConditionSet> testConditionSets = new HashSet<>();
	private DefaultPartResultHolder partResultHolder = new DefaultPartResultHolder(this);
	/** raw, so that JSON export writes them with the adapter registered for BinSummaryList */
	@SuppressWarnings("rawtypes")
	private BinSummaryList hardBinSummaries = new BinSummaryList<TesterHeadSite, HardBin>();
	@SuppressWarnings("rawtypes")
	private BinSummaryList softBinSummaries = new BinSummaryList<TesterHeadSite, SoftBin>();

	private transient Table<Integer, Integer, TesterHeadSite> headSites = TreeBasedTable.create();
	private transient DataFile sourceFile;
	private transient DataStore dataStore;

	public ActualLotInsertion() {
	}

	@Override
	public String getId() {
		if (lot == null) {
			return "";
		}
		return lot.getLotid();
	}

	@Override
	public Lot getLot() {
		return lot;
	}

	@Override
	public void setLot(Lot lot) {
		this.lot = lot;
	}

	@Override
	public Date getSetupTime() {
		return setupTime;
	}

	@Override
	public void setSetupTime(Date date) {
		this.setupTime = date;
	}

	@Override
	public Date getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(Date date) {
		this.startTime = date;
	}

	@Override
	public Date getFinishTime() {
		return finishTime;
	}

	@Override
	public void setFinishTime(Date date) {
		this.finishTime = date;
	}

	@Override
	public String getOperator() {
		return operator;
	}

	@Override
	public void setOperator(String operator) {
		this.operator = operator;
	}

	@Override
	public String getOperation() {
		return operation;
	}

	@Override
	public void setOperation(String operation) {
		this.operation = operation;
	}

	@Override
	public String getPartType() {
		return partType;
	}

	@Override
	public void setPartType(String part) {
		this.partType = part;
	}

	@Override
	public Program getProgram() {
		return program;
	}

	@Override
	public void setProgram(Program program) {
		this.program = program;
	}

	@Override
	public TestList getTestList() {
		if (program == null) {
			return null;
		}
		return program.getTestList();
	}

	@Override
	public String getRetestCode() {
		return retestCode;
	}

	@Override
	public void setRetestCode(String insNo) {
		this.retestCode = insNo;
	}

	@Override
	public int getStationNumber() {
		return stationNumber;
	}

	@Override
	public void setStationNumber(int stationNumber) {
		this.stationNumber = stationNumber;
	}

	@Override
	public String getSubLotLabel() {
		return subLotLabel;
	}

	@Override
	public void setSubLotLabel(String subLotLabel) {
		this.subLotLabel = subLotLabel == null ? "" : subLotLabel;
	}

	@Override
	public Set<Wafer> getWafers() {
		return wafers;
	}

	@Override
	public void setWafers(Set<Wafer> wafers) {
		this.wafers = wafers;
	}

	/**
	 * @return the wafer of this insertion with the given id, or null
	 */
	@Override
	public Wafer getWafer(String label, String subLotLabel) {
		for (Wafer w : wafers) {
			if (Objects.equals(w.getId(), label)) {
				return w;
			}
		}
		return null;
	}

	@Override
	public Set<TestConditionSet> getTestConditionSets(Set<TestConditionSet> dummyRet) {
		return testConditionSets;
	}

	@Override
	public void setTestConditionSets(HashSet<TestConditionSet> tcsList) {
		this.testConditionSets = tcsList;
	}

	@Override
	public String getTemperature() {
		return temperature;
	}

	@Override
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	@Override
	public String getTestCode() {
		return testCode;
	}

	@Override
	public void setTestCode(String protocol) {
		this.testCode = protocol;
	}

	@Override
	public Equipment getTesterNode() {
		return testerNode;
	}

	@Override
	public void setTesterNode(Equipment testerNode) {
		this.testerNode = testerNode;
	}

	@Override
	public Equipment getHandler() {
		return handler;
	}

	@Override
	public void setHandler(Equipment handler) {
		this.handler = handler;
	}

	@Override
	public Equipment getProbeCard() {
		return probeCard;
	}

	@Override
	public void setProbeCard(Equipment probeCard) {
		this.probeCard = probeCard;
	}

	@Override
	public Equipment getLoadBoard() {
		return loadBoard;
	}

	@Override
	public void setLoadBoard(Equipment loadBoard) {
		this.loadBoard = loadBoard;
	}

	public Equipment getDib() {
		return dib;
	}

	public void setDib(Equipment dib) {
		this.dib = dib;
	}

	public Equipment getCable() {
		return cable;
	}

	public void setCable(Equipment cable) {
		this.cable = cable;
	}

	public Equipment getContactor() {
		return contactor;
	}

	public void setContactor(Equipment contactor) {
		this.contactor = contactor;
	}

	public Equipment getLaser() {
		return laser;
	}

	public void setLaser(Equipment laser) {
		this.laser = laser;
	}

	public String getAuxFile() {
		return auxFile;
	}

	public void setAuxFile(String auxFile) {
		this.auxFile = auxFile;
	}

	@Override
	public ModeCode getTestMode() {
		return testMode;
	}

	@Override
	public void setTestMode(ModeCode testMode) {
		this.testMode = testMode;
	}

	/**
	 * Sets the test mode from its STDF mode code string.
	 */
	public void setTestMode(String value) {
		this.testMode = value == null ? null : ModeCode.parse(value);
	}

	@Override
	public String getSetup() {
		return setup;
	}

	@Override
	public void setSetup(String setup) {
		this.setup = setup;
	}

	@Override
	public void setFoundry(String foundry) {
		this.foundry = foundry;
	}

	@Override
	public String getFoundry() {
		return foundry;
	}

	@Override
	public String getPackage() {
		return null;
	}

	@Override
	public String getProcess() {
		return null;
	}

	@Override
	public String getUserComment() {
		return userComment;
	}

	@Override
	public void setUserComment(String userComment) {
		this.userComment = userComment;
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
	public DataStore getDataStore() {
		return dataStore;
	}

	@Override
	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	/**
	 * The type of test (wafer sort or final test); without one set it is wafer
	 * sort when a probe card is known and final test otherwise.
	 */
	@Override
	public TestType getTestType() {
		if (testType == null) {
			return probeCard != null ? TestType.WS : TestType.FT;
		}
		return testType;
	}

	@Override
	public void setTestType(TestType testType) {
		this.testType = testType;
	}

	@Override
	public TestStep getTestStep() {
		return testStep;
	}

	@Override
	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}

	@Override
	public String getTestStage() {
		return testStage;
	}

	@Override
	public void setTestStage(String testStage) {
		this.testStage = testStage;
	}

	/*********************************************************************
	 * Sites
	 */

	/**
	 * @return the head/site of this insertion, made if it is new and create is set
	 */
	@Override
	public TesterHeadSite getHeadSite(int head, int site, boolean create) {
		if (headSites == null) {
			headSites = TreeBasedTable.create();
		}
		TesterHeadSite ths = headSites.get(head, site);
		if (ths == null && create) {
			ths = new TesterHeadSite(head, site);
			ths.setSiteGroup(siteGroups.get(head));
			headSites.put(head, site, ths);
		}
		return ths;
	}

	@Override
	public void addSiteGroup(TestSiteGroup siteGroup) {
		if (siteGroup != null) {
			siteGroups.put(siteGroup.getHeadNumber(), siteGroup);
			if (headSites != null && siteGroup.getHeadNumber() != null) {
				headSites.row(siteGroup.getHeadNumber()).values().forEach(ths -> ths.setSiteGroup(siteGroup));
			}
		}
	}

	@Override
	public Map<Integer, TestSiteGroup> getSiteGroups() {
		return siteGroups;
	}

	/**
	 * @return the site numbers of the head/sites tested, without the all-sites summary site
	 */
	@Override
	public Set<Short> getSites() {
		Set<Short> sites = new TreeSet<>();
		if (headSites != null) {
			for (TesterHeadSite ths : headSites.values()) {
				if (ths.getHeadNumber() != TesterHeadSite.MAX_HEAD && ths.getSiteNumber() != TesterHeadSite.MAX_SITE) {
					sites.add(ths.getSiteNumber().shortValue());
				}
			}
		}
		return sites;
	}

	@Override
	public Integer getMaxSite() {
		Set<Short> sites = getSites();
		if (sites.isEmpty()) {
			return null;
		}
		return (int) Collections.max(sites);
	}

	/*********************************************************************
	 * Parts, results and bins
	 */

	@Override
	public PartResultHolder getPartResultHolder() {
		return partResultHolder;
	}

	@Override
	public BasicSummaryList<TesterHeadSite> getBasicSummaryList() {
		return partResultHolder.getBasicSummaryList();
	}

	/**
	 * Adds a test result of a part tested on the given head/site to the test summaries.
	 */
	public void addResult(TestResult result, TesterHeadSite ths) {
		partResultHolder.addResult(result, ths);
	}

	/**
	 * Adds a finished part; parts it supersedes are taken out of the tested counts.
	 */
	@Override
	public void addPartResult(PartInsertion partResult) {
		if (partResult == null) {
			return;
		}
		if (partResult.getInsertion() == null) {
			partResult.setInsertion(this);
		}
		partResultHolder.addPartInsertion(partResult);
		if (partResult.hasValidXY()) {
			hasXYData = true;
		}
		if (!partResult.isSuperseded()) {
			changeCounts(partResult, 1);
		}
	}

	@Override
	public void decrementCountsForRemovedPartResult(PartInsertion resX) {
		changeCounts(resX, -1);
	}

	private void changeCounts(PartInsertion part, int amount) {
		testedCounts.setTested(testedCounts.getTested() + amount);
		if (part.isFailed()) {
			testedCounts.setFailed(testedCounts.getFailed() + amount);
		} else {
			testedCounts.setGood(testedCounts.getGood() + amount);
		}
	}

	@Override
	public TestedCounts getTestedCounts() {
		return testedCounts;
	}

	@Override
	public int getPartResultCount() {
		return partResultHolder.getPartResultCount();
	}

	@Override
	public int getFailedPartCount() {
		return (int) testedCounts.getFailed();
	}

	@Override
	public Integer getGoodPartCount() {
		return (int) testedCounts.getGood();
	}

	/**
	 * @return the set percentage failed, or else the fraction of the counted parts that failed
	 */
	@Override
	public float getPercentFailed() {
		if (Float.isNaN(percentFailed) && testedCounts.getTested() > 0) {
			return (float) testedCounts.getFailed() / testedCounts.getTested();
		}
		return percentFailed;
	}

	@Override
	public void setPercentFailed(Float percentFailed) {
		this.percentFailed = percentFailed == null ? Float.NaN : percentFailed;
	}

	@Override
	public boolean isHasXYData() {
		return hasXYData;
	}

	@Override
	public int getTestCount() {
		TestList tl = getTestList();
		return tl == null ? 0 : tl.getTests().size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public BinSummaryList<TesterHeadSite, HardBin> getHardBinSummaries() {
		return hardBinSummaries;
	}

	@SuppressWarnings("unchecked")
	@Override
	public BinSummaryList<TesterHeadSite, SoftBin> getSoftBinSummaries() {
		return softBinSummaries;
	}

	/**
	 * @return the set average test time, or else the mean test time of the parts
	 */
	@Override
	public Double getAvgTestTime() {
		if (avgTestTime == null && partResultHolder.getPartResultCount() > 0) {
			avgTestTime = partResultHolder.getTestTimeStats().getMean();
		}
		return avgTestTime;
	}

	@Override
	public void setAvgTestTime(Double avgTestTime) {
		this.avgTestTime = avgTestTime;
	}

	@Override
	public String getTopFailureTestStr(int rank) {
		if (topFailureTestStr == null || rank >= topFailureTestStr.length || topFailureTestStr[rank] == null) {
			return "";
		}
		return topFailureTestStr[rank];
	}

	@Override
	public void setTopFailureTestStr(int rank, String testLabel) {
		if (topFailureTestStr == null) {
			topFailureTestStr = new String[Math.max(3, rank + 1)];
		} else if (topFailureTestStr.length <= rank) {
			String[] newArr = new String[rank + 1];
			System.arraycopy(topFailureTestStr, 0, newArr, 0, topFailureTestStr.length);
			topFailureTestStr = newArr;
		}
		topFailureTestStr[rank] = testLabel;
	}

	@Override
	public void clear() {
		partResultHolder.clear();
		hardBinSummaries.clear();
		softBinSummaries.clear();
		wafers.clear();
		siteGroups.clear();
		testConditionSets.clear();
		if (headSites != null) {
			headSites.clear();
		}
		testedCounts = new TestedCounts();
		dataStore = null;
	}

	/*********************************************************************
	 * Comparison: same lot from the same source file
	 */

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LotInsertion)) {
			return false;
		}
		LotInsertion li = (LotInsertion) other;
		return Objects.equals(li.getLot(), lot) && Objects.equals(li.getSourceFile(), sourceFile);
	}

	@Override
	public int hashCode() {
		return Objects.hash(lot, sourceFile);
	}

	@Override
	public int compareTo(LotInsertion other) {
		if (other == null) {
			return -1;
		}
		return LotInsertionComparer.compareLots(this, other);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getId());
		if (subLotLabel != null && !subLotLabel.isEmpty()) {
			sb.append("-").append(subLotLabel);
		}
		if (sourceFile != null) {
			sb.append(" ").append(sourceFile.getName());
		}
		return sb.toString();
	}

	/*********************************************************************
	 * DataHolder (read only): the lot is the key, the parts and tests are the sub lists
	 */

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return Iterators.forArray("Lot");
	}

	@Override
	public Object getKey(String name) throws UnsupportedOperationException {
		return "Lot".equals(name) ? getId() : null;
	}

	@Override
	public void setKey(String name, String key) throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return Iterators.forArray("SubLot", "Program", "StartTime", "FinishTime", "Operator", "Temperature");
	}

	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		switch (valueName) {
		case "SubLot":
			return subLotLabel;
		case "Program":
			return program;
		case "StartTime":
			return startTime;
		case "FinishTime":
			return finishTime;
		case "Operator":
			return operator;
		case "Temperature":
			return temperature;
		default:
			return null;
		}
	}

	@Override
	public void setValue(String valueName, String value) throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return Collections.emptyIterator();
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
		return ImmutableList.of("Parts", "Tests");
	}

	@Override
	public Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
		if ("Parts".equals(listName)) {
			return partResultHolder.getParts();
		}
		if ("Tests".equals(listName) && getTestList() != null) {
			return getTestList().getTests();
		}
		return Lists.newArrayList();
	}
}
