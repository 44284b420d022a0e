package spry.model;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import spry.model.test.TestSubType;
import spry.util.ApplicationSettings;
import spry.util.NewOptionsManager;

/**
 * Simple test class. Holds the <code>Test</code> number and name, its limits
 * and unit, and the test conditions it was measured under.
 * <p></p>
 * Ordering is delegated to the program's test comparator, or to the
 * application's current test sort when no program is set.
 * 
 * @see DataHolder
 */

public class Test implements DataHolder, Comparable<Test>, Serializable {
	private static NewOptionsManager om = NewOptionsManager.getInstance();
	private long number;			// test number
	private String name = null;
	private String tsrDecription = null;
	private String unit;			// measurement unit
	private Float lowLimit;			// test low limit	
	private Float highLimit;		// test high limit
	private boolean limitIsEdited = false;
	/**
	 * These flags are transient, so a deserialized test has them false rather than true.
	 */
	private transient boolean passOnLowEqual = true;
	private transient boolean passOnHighEqual = true;
	private int testOrder = 0;		// order tests appear in program
	private transient int hashCode = 0;		// cached hashCode
	private boolean doesNotAffectPartFail=false;
	private boolean artificial = false;	// marks a test as artificial
	private transient Program program = null;		// backpointer to program so that compareTo can work
	private transient Map<Integer, Pin> pinMap = null; // pin map information for this test
	
	public static final String INCLUDE_TEST_NUMBER_IN_NAME = "Include Test Number in Displayed Test Name";
	public static final String INCLUDE_TEST_NAME_IN_NAME = "Include Test Name in Displayed Test Name";

	
	
	public void setNumber(long number) {
		this.number = number;
	}

	
	/**
	 * @return the program
	 */
	public Program getProgram() {
		return program;
	}


	
	/**
	 * @param program the program to set
	 */
	public void setProgram(Program program) {
		this.program = program;
	}


	/**
	 * @return the highLimit
	 */
	public Float getHighLimit() {
		return highLimit;
	}


	
	/**
	 * @param highLimit the highLimit to set
	 */
	public void setHighLimit(Float highLimit) {
		this.highLimit = highLimit;
	}


	
	/**
	 * @return the lowLimit
	 */
	public Float getLowLimit() {
		return lowLimit;
	}


	
	/**
	 * @param lowLimit the lowLimit to set
	 */
	public void setLowLimit(Float lowLimit) {
		this.lowLimit = lowLimit;
	}


	
	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}


	
	/**
	 * @param unit the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}


	
	/**
	 * @return the parametric
	 */
	public boolean isParametric() {
		return false;
	}

		
	public int getIndex() {
		return index;
	}

	
	/**
	 * Sets the index of this test for use in the
	 * editor and statistical model.
	 * If testOrder has never been set, sets it to the same
	 * index.
	 * 
	 * @param index The index to set
	 */
	public void setIndex(int index) {
		this.index = index;
		// if testOrder has never been set
		// set it to the same as the index
		if (testOrder == 0) {
			testOrder = index;
		}
	}


	
	/**
	 * @return the artificial
	 */
	public boolean isArtificial() {
		return artificial;
	}


	
	/**
	 * @param artificial the artificial to set
	 */
	public void setArtificial(boolean artificial) {
		this.artificial = artificial;		
	}


	public int compareTo(Test test) {
		// With no program set, as after deserialization since the field is transient, ordering
		// falls back to the application's current test sort.
		return program == null ? ApplicationSettings.getInstance().getCurrentTestSort().compare(this, test) : program.getTestCompare().compare(this, test);
	}
	
	
	public int getTestOrder() {
		return testOrder;
	}
	
	public void setTestOrder(int testOrder) {
		this.testOrder = testOrder;
		// if index has never been set
		// set it to the same
		if (index == 0) {
			index = testOrder;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		// Names set here are never null, but the constructor leaves the name null when given null.
		if (name == null) {
			this.name = "";
		} else {
			this.name = name;
		}
	}
	
	public long getNumber() {
		return number;
	}
	
	public Set<TestConditionSet> getTestConditions() {
		return this.conditions;
	}
	
	/**
	 * @return the pinMap
	 */
	public Map<Integer, Pin> getPinMap() {
		return pinMap;
	}


	
	/**
	 * @param pinMap the pinMap to set
	 */
	public void setPinMap(Map<Integer, Pin> pinMap) {
		this.pinMap = pinMap;
	}


	public String getTSRTypeCode() {
		return " ";
	}

	
	/**
	 * @return the doesNotAffectPartFail
	 */
	public boolean isDoesNotAffectPartFail() {
		return doesNotAffectPartFail;
	}


	
	/**
	 * @param doesNotAffectPartFail the doesNotAffectPartFail to set
	 */
	public void setDoesNotAffectPartFail(boolean doesNotAffectPartFail) {
		this.doesNotAffectPartFail = doesNotAffectPartFail;
	}

  /*****************   DataHolder interface methods *******************************/
	
	
	public Object getKey(String keyName)
	throws UnsupportedOperationException
{
	if (keyName.equals("Number")) return Long.toString(getNumber());
	if (keyName.equals("Name")) return getName();
	// Unknown key names give an empty string, not null.
	return "";
}



public Iterator<String> getKeyNames()
	throws UnsupportedOperationException
{
	return dataHolder.getKeyNames().iterator();
}



public DataHolder getParent(String parentName)
	throws UnsupportedOperationException
{

	if ("Program".equals(parentName)) return program;
	// else
	return null;
}



public Iterator<String> getParentNames()
	throws UnsupportedOperationException
{
	return dataHolder.getParentNames();
}



public List<? extends DataHolder> getSubList(String subListName)
	throws UnsupportedOperationException
{
	return null;
}



public List<String> getSubListNames()
	throws UnsupportedOperationException
{
	return dataHolder.getSubListNames();
}



public Object getValue(String valueName)
	throws UnsupportedOperationException
{

	if (valueName.equals("Low Limit")) return lowLimit;
	if (valueName.equals("High Limit")) return highLimit;
	if (valueName.equals("Test Order")) return testOrder;
	if (valueName.equals("Unit")) return unit;
	if (valueName.equals("Result Scale")) return "";
	if (valueName.equals("Test Type")) return getTSRTypeCode();	
	if (valueName.equals("TSR Description")) return getTsrDecription();
	
	// Value names without a branch here, including some listed in the shared descriptor, give an
	// empty string. Unset limits come back as null.
	return "";
}

public int getValueCount(){
	return 4;
}




public Iterator<String> getValueNames()
	throws UnsupportedOperationException
{
	return dataHolder.getValueNames();
}



public void setKey(String keyName, String key)
	throws UnsupportedOperationException
{
	
	
	
	// A null key is ignored, and an unparsable number leaves the current number in place.
	if (key == null) return;
	try{
		if (keyName.equals("Number")) setNumber(Long.parseLong(key));
		if (keyName.equals("Name")) setName(key);
	}
	catch (NumberFormatException e) {
		// ignore unparsable numbers
}
}



public void setParent(String parentName, DataHolder parent)
	throws UnsupportedOperationException
{
	// need no parents
	
}



public void setValue(String valueName, String value)
	throws UnsupportedOperationException
{
	if (valueName.equals("Low Limit")){
		try{
			float limit = Float.parseFloat(value);
			// The low limit is taken only when it is strictly below the high limit or no high
			// limit is set. With a high limit of 5.0, "5.0" is dropped without notice. Unparsable
			// text leaves the limit unchanged.
			if(getHighLimit() == null || limit < getHighLimit()){
				setLowLimit(limit);
				setLimitIsEdited(true);
			}
		}
		catch (NumberFormatException nfe){
			nfe.printStackTrace();
		}
	}
	else if (valueName.equals("High Limit")){
		try{
			float limit = Float.parseFloat(value);
			// The high limit must be strictly above the low limit, mirroring the low-limit rule.
			if(getLowLimit() == null || limit > getLowLimit()){
				setHighLimit(limit);
				setLimitIsEdited(true);
			}	
		}
		catch (NumberFormatException nfe){
			nfe.printStackTrace();
		}
		
	}
	else if (valueName.equals("Test Order")){
		// test order is not changed through this interface
	}
	else if (valueName.equals("Unit")) setUnit(value);
	
	
}


  /**
   * This descriptor is shared by all tests and supplies the key, value, parent and sub-list names
   * the DataHolder methods return.
   */
  static private DataHolderType dataHolder;
  static {
  	dataHolder = new DataHolderType();
		dataHolder = new DataHolderType();
		dataHolder.addKeyName("Number");
		dataHolder.addKeyName("Name");
		dataHolder.addValueName("Low Limit");
		dataHolder.addValueName("High Limit");
		dataHolder.addValueName("Unit");
		dataHolder.addValueName("Result Scale");
		dataHolder.addValueName("Low Limit Scale");
		dataHolder.addValueName("High Limit Scale");
		dataHolder.addValueName("Test Order");
		dataHolder.addParentName("Program");
		dataHolder.addValueName("Test Type");
		dataHolder.addValueName("TSR Description");
		dataHolder.addValueName("Special Meanings");
  }
  
  private int index = 0;
  
  private Set<TestConditionSet> conditions = null;
  
  boolean hasEmptyCondition = false;
  
  
  public void addTestCondition(TestConditionSet tc){
  	// A lone empty condition only sets the flag and leaves the set null. The first non-empty
  	// condition creates the set and carries the empty one in. For example, adding the empty
  	// condition and then A gives {empty, A}. Adding only the empty condition leaves
  	// getTestConditions returning null.
  	if (tc == null) return;
  	if (conditions == null) {
  		if (tc == TestConditionSet.emptyTestCondition) {
  			hasEmptyCondition = true;  			
  		} else {
  			conditions = Sets.newTreeSet();
  			if (hasEmptyCondition) conditions.add(TestConditionSet.emptyTestCondition);	
  			conditions.add(tc);
  		}
  	} else {
  		conditions.add(tc);
  	}
  }
  


	/**
	 * @return the variableLimits
	 */
	public boolean isVariableLimits() {
		return false;
	}


	public Test() {	
	}
	
	public Test(long num, String name) {
		number = num;
		if(name != null){
			this.name = getCleanTestName(name);
		}
	}
	
	public TestSubType getSubType(){
		return TestSubType.parametric;
	}
	
	public boolean equals(Object other) {
		// Equality means the active comparator returns 0, so it follows the program's sort, or the
		// application's sort when no program is set. Null and non-Test objects are never equal.
		return other == null || !(other instanceof Test) ? false : (0 == this.compareTo((Test)other));
	}
	
	public static String getCleanTestName(String name){
		if(name == null){
			return null;
		}
		// Truncation applies only to names containing "<>", and the first-space option wins over
		// the last-space option. For example, "a b<>c" becomes "a" with the first and "a b" with
		// the last. A space at index 0 is never used as the cut point.
		if(name.indexOf("<>") > -1){
			boolean truncateTestNames = om.optionIsTrue("Truncate Test Names at First Space");
            if(truncateTestNames){
                int truncAt = name.indexOf(" ");
                if(truncAt > 0){
                    return name.substring(0,truncAt).trim();
                }
            }
            else{
            	boolean truncateTestNamesLast = om.optionIsTrue("Truncate Test Names at Last Space");
                if(truncateTestNamesLast){
                    int truncAt = name.lastIndexOf(" ");
                    if(truncAt > 0){
                        return name.substring(0,truncAt).trim();
                    }
                }
            	
            }
		}
		return name.trim();
	}


	
	/**
	 * @return the limitIsEdited
	 */
	public boolean isLimitIsEdited() {
		return limitIsEdited;
	}


	
	/**
	 * @param limitIsEdited the limitIsEdited to set
	 */
	public void setLimitIsEdited(boolean limitIsEdited) {
		this.limitIsEdited = limitIsEdited;
	}


	
	/**
	 * @return the passOnLowEqual
	 */
	public boolean isPassOnLowEqual() {
		return passOnLowEqual;
	}


	
	/**
	 * @param passOnLowEqual the passOnLowEqual to set
	 */
	public void setPassOnLowEqual(boolean passOnLowEqual) {
		this.passOnLowEqual = passOnLowEqual;
	}


	
	/**
	 * @return the passOnHighEqual
	 */
	public boolean isPassOnHighEqual() {
		return passOnHighEqual;
	}


	
	/**
	 * @param passOnHighEqual the passOnHighEqual to set
	 */
	public void setPassOnHighEqual(boolean passOnHighEqual) {
		this.passOnHighEqual = passOnHighEqual;
	}


	
	/**
	 * @return the tsrDecription
	 */
	public String getTsrDecription() {
		return tsrDecription;
	}


	
	/**
	 * @param tsrDecription the tsrDecription to set
	 */
	public void setTsrDecription(String tsrDecription) {
		this.tsrDecription = tsrDecription;
	}
	

	public String toString(){
		
		boolean defaultIncludeTestName = NewOptionsManager.getInstance().optionIsTrue(Test.INCLUDE_TEST_NAME_IN_NAME);
		boolean defaultIncludeTestNumber = NewOptionsManager.getInstance().optionIsTrue(Test.INCLUDE_TEST_NUMBER_IN_NAME);
		
		StringBuilder sb = new StringBuilder();
		
		
		
		boolean usedNumber = false;
  	// The display has the number, the name, or both joined by one space. With neither option on,
  	// the number alone is shown.
  	if (defaultIncludeTestNumber == Boolean.TRUE) {
  		sb.append(number);
  		usedNumber = true;
  	}
  	
  	if (defaultIncludeTestName == Boolean.TRUE) {
  		if (usedNumber) {
  			sb.append(" ");
  		} else {
  			usedNumber = true;
  		}
  		sb.append(getName());
  	}
  	
  	// in case neither option is on...
  	if (sb.length() == 0) {
  		sb.append(number);
  		
  	}
		 
		return sb.toString();
	}
	
	/**
	 * Cached hash built from the program name (unless programs are merged),
	 * the name when multiple tests per number are allowed, the number when
	 * multiple tests per name are allowed, and the class.
	 */
	@Override
	public int hashCode() {
		// The hash is computed once and cached, with zero meaning not yet computed. Later changes
		// to the program, name, number or options do not change it until a new instance, or a
		// deserialized one, recomputes it.
		if (hashCode != 0) {
			return hashCode;
		}
		Object[] fields = new Object[4];
		NewOptionsManager om = NewOptionsManager.getInstance();
		// The program name counts only when programs are not merged, so tests from separate
		// programs hash apart.
		fields[0] = (this.program != null && !om.optionIsTrue("Merge Programs When Loading Multiple Files")) ? this.program.getName() : null;
		boolean allowNumDups = om.optionIsTrue("Allow Multiple Tests Per Number");
		boolean allowNameDups = om.optionIsTrue("Allow Multiple Tests Per Name");
		// The name joins the hash only when numbers may repeat, and the number only when names may
		// repeat.
		if (allowNumDups) {
			fields[1] = this.name;
		}
		if (allowNameDups) {
			fields[2] = this.number;
		}
		fields[3] = this.getClass();
		hashCode = Arrays.hashCode(fields);
		return hashCode;
	}


	/**
	 * Compares limits; does nothing here.
	 * @param lowLimit
	 * @param highLimit
	 * @param logger - where to send messages (can be null)
	 * @param partIndex - the part to list in the message
	 */
	public void compareLimits(Float lowLimit, Float highLimit, Logger logger, int partIndex) { 
		return;
	}
  
  
	/**
	 * @return true if we are ignoring limits
	 */
	public boolean isIgnoreLimits() {
		// Limits are ignored only when both are set and equal. A missing limit never counts as
		// ignoring.
		return lowLimit != null && highLimit != null && lowLimit.equals(highLimit);
	}


}
