/*
 * Defines the attributes that parts or lot insertions can be grouped by. Each constant carries a
 * display label, an optional part-level extractor, an optional lot-level extractor and a flag.
 * getValue on a part tries the part extractor first, then falls back to the lot extractor applied
 * to the part's insertion. A lazily built map keyed by display label turns a label back into its
 * constant.
 */
package spry.util;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.function.Function;

import spry.model.LotInsertion;
import spry.model.Partitionable;
import spry.model.TestType;
import spry.model.part.PartInsertion;

public enum GroupingOptions
{
	/**
	 * None returns null from both extractors, so getValue always yields null for it.
	 */
	None("", p -> null, li -> null, false), 
	/**
	 * Constants with both extractors null (Contactor, testPF, test, testCondition, testResult)
	 * always give null from getValue and report false from isLotLevelOption.
	 */
	Contactor("Contactor", null, null, false), 
	finishDateTime("End Date", null, li -> StringUtils.makeDateTime(li.getFinishTime()), false), 
	handler("Handler", null, li -> li.getHandler(), false), 
	hardwareBin("Hardware_Bin", p -> p.getHardwareBin(), null, false), 
	head_num("Test_Head", p -> p.getHead_num(), null, false), 
	inputFile("Input File", null, li -> li.getSourceFile().getName(), false), 
	loadBoard("Load_Board", null, li -> li.getLoadBoard(), false), 
	lotid("Lot id", null, li -> li.getId(), false), 
	operator("Operator", null, li -> li.getOperator(), false), 
	id("Partid", p -> p.getId(), null, false),
	PROBE_SYSTEM("Probe_System", part -> {
		if (part.getHeadSite() != null && part.getHeadSite().getSiteGroup() != null) {
			return part.getHeadSite().getSiteGroup().getProbeSystem();
		}
		return null;
	}, null, false),  
	probeCard("Probe_Card", null, li -> li.getProbeCard(), false), 
	/**
	 * Gives FT for a part with no wafer and WS for one with a wafer. A part that is not a
	 * PartInsertion gets null here, so getValue falls back to the insertion's test type.
	 */
	process("Process", p -> {
		if (!(p instanceof PartInsertion)) {
			return null;
		}
		PartInsertion part = (PartInsertion)p;
		if (part.getWafer() == null) {
			return TestType.FT.toString();
		} else {
			return TestType.WS.toString();
		}
	}, li -> li.getTestType(), false), 
	program("Program", null, li -> li.getProgram().getName(), false), 
	progRev("Program_Rev", null, li -> li.getProgram().getRevision(), false), 
	/**
	 * Zero-padded to two digits, so site 7 becomes "07" and compares before "12" as text.
	 */
	siteNum("Test_Site", p -> String.format("%02d", p.getSite_num()), null, false), 
	softwareBin("Software_Bin", p -> p.getSoftwareBin(), null, false), 
	startDateTime("Start Date", null, li -> StringUtils.makeDateTime(li.getStartTime()), false), 
	station("Station", null, li -> li.getStationNumber(), false), 
	/**
	 * Uses the wafer's text when there is one, otherwise the insertion's sub-lot label.
	 */
	sublotId("SubLotid", p -> p.getWafer() == null ? p.getInsertion().getSubLotLabel() : p.getWafer().toString(), null, false), 	
	testCode("Test_Code", null, li -> li.getTestCode(), false), 
	tester("Tester", null, li -> li.getTesterNode(), false), 
	testPF("Test_Pass_Fail", null, null, false),
	test("Test", null, null, false),
	temperature("Temperature", null, li -> li.getTemperature(), false), 
	testCondition("Combined Test Conditions", null, null, false),
	part_typ("Part Type", null, li -> li.getPartType(), false), 
	partText("Part Text", p -> p.getComment(), null, false),
	userText("User Text", null, li -> li.getUserComment(), false),
	/**
	 * testResult is the only constant whose groupByIndirectValue flag is true.
	 */
	testResult("Test Result", null, null, true);
	
	private String displayName;
	private boolean groupByIndirectValue = false;
	private Function<Partitionable, Object> partitionPart = null;
	private Function<LotInsertion, Object> partitionLotInsertion = null;
	/**
	 * Shared across all constants and filled on the first getGroupingOptions call.
	 */
	private static Map<String, GroupingOptions> groupingOptionsByName = null;
	
	private GroupingOptions(String name, Function<Partitionable, Object> partitionPart, Function<LotInsertion, Object> partitionLotInsertion, boolean groupByIndirectValue) {
		this.groupByIndirectValue  = groupByIndirectValue ;
		this.displayName = name;
		this.partitionPart = partitionPart;
		this.partitionLotInsertion = partitionLotInsertion;
	}

	@Override
	public String toString() {
		return displayName;
	}
	
	public Object getValue(Partitionable p) {
		if (p == null) {
			return null;
		}
		// A null from the part extractor is not final; it drops through to the lot-level lookup.
		if (partitionPart != null) {
			Object value = partitionPart.apply(p);
			if (value != null) {
				return value;
			}
		}
		// fall back to the lot-level value of the part's insertion
		if (partitionLotInsertion != null) {
			// Calls the LotInsertion overload, which returns null if the part has no insertion.
			return getValue(p.getInsertion());
		}
		return null;
	}
	
	public Object getValue(LotInsertion li) {
		if (li != null && partitionLotInsertion != null) {
			return partitionLotInsertion.apply(li);
		}
		return null;
	}
	
	/**
	 * True whenever a lot extractor exists, even for process, which also has a part extractor.
	 */
	public boolean isLotLevelOption() {
		if (partitionLotInsertion != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isGroupByIndirectValue() {
		return groupByIndirectValue;
	}
	
	public static Map<String, GroupingOptions> getGroupingOptions() {
		// The class lock lets only one thread build the map.
		synchronized(GroupingOptions.class) {
			if (groupingOptionsByName == null) {
				// The TreeMap keeps entries sorted by display label.
				groupingOptionsByName = Maps.newTreeMap();
				for (GroupingOptions go : GroupingOptions.values()) {
					groupingOptionsByName .put(go.displayName, go);
				}				
			}
		}
		return groupingOptionsByName;
	}
	
	public static GroupingOptions getGroupAttributeName(String displayName) {
		// "Test_Name" is an extra alias for test, checked before the empty-label case.
		if ("Test_Name".equals(displayName)) {
			return GroupingOptions.test;
		}
		// An empty label gives null rather than None, even though None's label is empty.
		if (displayName.equals("")) {
			return null;
		} else {
			return getGroupingOptions().get(displayName);
		}
	}
}
