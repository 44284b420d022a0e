package spry.model.test;

import com.google.common.collect.ImmutableMap;

import java.util.DuplicateFormatFlagsException;
import java.util.IllegalFormatConversionException;
import java.util.MissingFormatWidthException;
import java.util.UnknownFormatConversionException;
import java.util.logging.Logger;

import spry.model.Test;
import spry.reader.stdf.PTR;
import spry.util.IndexRange;
import spry.util.NewOptionsManager;

/**
 * Implements the data for a parametric test, as opposed to a functional test.
 * This does the work of the scaling factors in the test definition. In cases where we're putting something here twice,
 * <em><strong>{@linkplain #setRes_scal(short) res_scal} and {@linkplain #setUnits(String) units} are the only two that
 * matter</strong></em>. The rest are only kept as read from the PTR.
 * @see FunctionalTest
 */
public class ParametricTest extends Test implements Cloneable, ScalableTest {

	/** Logger instance variable for logging interesting things */
	private static Logger logger = Logger.getLogger("spry.model.test");

	/** Result scaling exponent. */
	private transient short res_scal;

	/** Raw low limit as read from the PTR. Find the parent {@link Test} for the nullable version. */
	private transient float lo_limit;

	/** Low limit scaling exponent. */
	private transient short llm_scal;

	/** Test flags. */
	private transient short opt_flag;

	/** Low limit format string */
	private transient String c_llmfmt;

	/** Upper limit scaling exponent. */
	private transient short hlm_scal;

	/** High limit format string */
	private transient String c_hlmfmt;

	private transient String alarm_id;

	/** Raw high spec as read from the PTR. */
	private transient float hi_spec;

	/** Raw high limit as read from the PTR. Find the parent {@link Test} for the nullable version. */
	private transient float hi_limit;

	/** Raw low spec as read from the PTR. */
	private transient float lo_spec;

	/** Format string for the test result. */
	private transient String c_resfmt;

	/** This is the non-prefixed test unit. */
	private transient String units;

	/**
	 * Special-meaning markers, reported by getValue("Special Meanings"). Only isTimestampTest is
	 * set automatically, by init(); the others change only through their setters.
	 */
	private transient boolean isXTest = false;
	private transient boolean isYTest = false;
	private transient boolean isWaferIdTest = false;
	private transient boolean isSerialIdTest = false;
	private transient boolean isSiteTest = false;
	private transient boolean isLotTest = false;
	private transient boolean isTimestampTest = false;

	/** Set once {@link #compareLimits} has seen a limit differing from the current one. */
	private transient boolean variableLimits = false;

	/**
	 * Stays null until compareLimits sees a differing non-zero high limit. After that it maps part
	 * indexes to the limit in force for them.
	 */
	private transient IndexRange<Float> variableHighLimits = null;

	private transient IndexRange<Float> variableLowLimits = null;

	/**
	 * Maps from a scale to a the correct SI-prefix (or % or unit-unaware text). The contents of this map are as following:
	 * <table border="1">
	 * <tr>
	 * <th>Key Scale</th>
	 * <th>Value Prefix</th>
	 * </tr>
	 * <tr>
	 * <td>15</td>
	 * <td>f</td>
	 * </tr>
	 * <tr>
	 * <td>12</td>
	 * <td>p</td>
	 * </tr>
	 * <tr>
	 * <td>9</td>
	 * <td>n</td>
	 * </tr>
	 * <tr>
	 * <td>6</td>
	 * <td>u</td>
	 * </tr>
	 * <tr>
	 * <td>3</td>
	 * <td>m</td>
	 * </tr>
	 * <tr>
	 * <td>2</td>
	 * <td>%</td>
	 * </tr>
	 * <tr>
	 * <td>0</td>
	 * <td>(no prefix)</td>
	 * </tr>
	 * <tr>
	 * <td>-3</td>
	 * <td>K</td>
	 * </tr>
	 * <tr>
	 * <td>-6</td>
	 * <td>M</td>
	 * </tr>
	 * <tr>
	 * <td>-9</td>
	 * <td>G</td>
	 * </tr>
	 * <tr>
	 * <td>-12</td>
	 * <td>T</td>
	 * </tr>
	 * </table>
	 * <p>
	 * <b>Not all scales will have an entry in here!</b> Be ready for that case.
	 */
	public final static ImmutableMap<Short, String> scalePrefixes = new ImmutableMap.Builder<Short, String>()
			.put(Short.valueOf((short) 15), "f").put(Short.valueOf((short) 12), "p")
			.put(Short.valueOf((short) 9), "n").put(Short.valueOf((short) 6), "u").put(Short.valueOf((short) 3), "m")
			.put(Short.valueOf((short) 2), "%").put(Short.valueOf((short) 0), "").put(Short.valueOf((short) -3), "K")
			.put(Short.valueOf((short) -6), "M").put(Short.valueOf((short) -9), "G").put(Short.valueOf((short) -12), "T")
			.build();

	/**
	 * Default constructor
	 * @param num the test number
	 * @param name the test name
	 */
	public ParametricTest(long num, String name) {
		super(num, name);
		// Runs after super() so the name it inspects is already set.
		init();
	}

	/**
	 * Constructor that takes the PTR object that previously had the data.
	 * <p>
	 * This copies the scales, limits, specs, flags, format strings, alarm id and units from the record.
	 * @param ptr the record to take the test definition from
	 * @see #setRes_scal(short)
	 * @see #setUnits(String)
	 */
	public ParametricTest(PTR ptr) {
		super(ptr.getTest_num(), ptr.getTest_txt());
		res_scal = ptr.getRes_scal();
		lo_limit = ptr.getLo_limit();
		llm_scal = ptr.getLlm_scal();
		opt_flag = ptr.getOpt_flag();
		c_llmfmt = ptr.getC_llmfmt();
		hlm_scal = ptr.getHlm_scal();
		c_hlmfmt = ptr.getC_hlmfmt();
		alarm_id = ptr.getAlarm_id();
		hi_spec = ptr.getHi_spec();
		hi_limit = ptr.getHi_limit();
		lo_spec = ptr.getLo_spec();
		c_resfmt = ptr.getC_resfmt();
		units = ptr.getUnits();
		// The raw fields are filled first. Passing null here leaves lo_limit at its raw PTR value,
		// so scaleLowLimit() still has a number even when getLowLimit() is null.
		setLowLimit(ptr.isNoLowLimit() ? null : Float.valueOf(lo_limit));
		setHighLimit(ptr.isNoHighLimit() ? null : Float.valueOf(hi_limit));
		// Goes through the override, so the units field and the parent's unit are both set.
		setUnit(units);
		setPassOnHighEqual(ptr.isResultEqualHighLimitPass());
		setPassOnLowEqual(ptr.isResultEqualLowLimitPass());
		init();
	}

	/**
	 * Flags timestamp tests by a case-sensitive substring match on the name. It must run after the
	 * superclass constructor so that getName() is set. It only ever sets the flag; it never clears
	 * it.
	 */
	private void init() {
		if (getName() != null) {
			if (getName().contains("START_DATE") || getName().contains("START_TIME")) {
				isTimestampTest = true;
			}
		}
	}

	@Override
	public boolean isParametric() {
		return true;
	}

	public String getAlarm_id() {
		return alarm_id;
	}

	public void setAlarm_id(String alarm_id) {
		this.alarm_id = alarm_id;
	}

	public String getC_hlmfmt() {
		return c_hlmfmt;
	}

	public void setC_hlmfmt(String c_hlmfmt) {
		this.c_hlmfmt = c_hlmfmt;
	}

	public String getC_llmfmt() {
		return c_llmfmt;
	}

	public void setC_llmfmt(String c_llmfmt) {
		this.c_llmfmt = c_llmfmt;
	}

	public String getC_resfmt() {
		return c_resfmt;
	}

	public void setC_resfmt(String c_resfmt) {
		this.c_resfmt = c_resfmt;
	}

	public float getHi_limit() {
		return hi_limit;
	}

	public void setHi_limit(float hi_limit) {
		this.hi_limit = hi_limit;
	}

	public float getHi_spec() {
		return hi_spec;
	}

	public void setHi_spec(float hi_spec) {
		this.hi_spec = hi_spec;
	}

	public short getHlm_scal() {
		return hlm_scal;
	}

	public void setHlm_scal(short hlm_scal) {
		this.hlm_scal = hlm_scal;
	}

	public short getLlm_scal() {
		return llm_scal;
	}

	public void setLlm_scal(short llm_scal) {
		this.llm_scal = llm_scal;
	}

	public float getLo_limit() {
		return lo_limit;
	}

	public void setLo_limit(float lo_limit) {
		this.lo_limit = lo_limit;
	}

	@Override
	public void setHighLimit(Float highLimit) {
		// A null limit leaves hi_limit at its previous raw value and clears only the parent's
		// nullable limit.
		if (highLimit != null) {
			setHi_limit(highLimit.floatValue());
		}
		super.setHighLimit(highLimit);
	}

	@Override
	public void setLowLimit(Float lowLimit) {
		if (lowLimit != null) {
			setLo_limit(lowLimit.floatValue());
		}
		super.setLowLimit(lowLimit);
	}

	public float getLo_spec() {
		return lo_spec;
	}

	public void setLo_spec(float lo_spec) {
		this.lo_spec = lo_spec;
	}

	public short getOpt_flag() {
		return opt_flag;
	}

	public void setOpt_flag(short opt_flag) {
		this.opt_flag = opt_flag;
	}

	@Override
	public short getRes_scal() {
		return res_scal;
	}

	public void setRes_scal(short res_scal) {
		// scaleValue caches 10^res_scal in valuePower, so the cache must be dropped whenever the
		// scale changes. The limit scales need no reset because their powers are recomputed on
		// every call.
		valuePower = null;
		this.res_scal = res_scal;
	}

	/**
	 * Synonym for {@link #getNumber()}.
	 * @return the test number
	 */
	public long getTest_num() {
		return getNumber();
	}

	public void setTest_num(long test_num) {
		setNumber(test_num);
	}

	/**
	 * Synonym for {@link #getName()}
	 * @return the test text
	 */
	public String getTest_txt() {
		return getName();
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	@Override
	public void setUnit(String unit) {
		setUnits(unit);
		super.setUnit(unit);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Only the fields listed below are reassigned. The special-meaning flags, the
		// variable-limit ranges and valuePower keep whatever super.clone() gives them.
		ParametricTest copy = (ParametricTest) super.clone();
		copy.res_scal = res_scal;
		copy.lo_limit = lo_limit;
		copy.llm_scal = llm_scal;
		copy.opt_flag = opt_flag;
		copy.c_llmfmt = c_llmfmt;
		copy.hlm_scal = hlm_scal;
		copy.c_hlmfmt = c_hlmfmt;
		copy.alarm_id = alarm_id;
		copy.hi_spec = hi_spec;
		copy.hi_limit = hi_limit;
		copy.lo_spec = lo_spec;
		copy.c_resfmt = c_resfmt;
		copy.units = units;
		return copy;
	}

	@Override
	public Float getHighLimit() {
		return super.getHighLimit();
	}

	@Override
	public Float getLowLimit() {
		return super.getLowLimit();
	}

	@Override
	public String getTSRTypeCode() {
		return "P";
	}

	/**
	 * Used internally as a cached value for {@link #scaleValue}.
	 */
	private Float valuePower = null;

	/**
	 * Scales a given raw value (most commonly a result value) by the scaling factor of the result field.
	 * @param value the value to multiply by the scale
	 * @return the scaled value
	 */
	public float scaleValue(float value) {
		// res_scal is scale
		// resulting value is
		// result * 10^scale
		if (valuePower == null) {
			// Scale 0 skips Math.pow. For any other scale the power is computed once and cached
			// until setRes_scal is called. For example, res_scal 3 turns 0.0015 into about 1.5,
			// shown with the "m" prefix; res_scal -3 turns 2000 into 2 ("K").
			if (getRes_scal() == 0) {
				valuePower = Float.valueOf(1);
			} else {
				// Casting to float overflows for scales above about 38, giving Infinity, and
				// underflows toward 0 for very negative ones.
				valuePower = Float.valueOf((float) Math.pow(10d, getRes_scal()));
			}
		}
		return value * valuePower.floatValue();
	}

	/**
	 * Synonym for {@link #scaleValue(float)}
	 * @param result a raw result value
	 * @return a scaled result value
	 */
	public float scaleResult(float result) {
		return scaleValue(result);
	}

	/**
	 * Scaled value of the result lower limit.
	 * @return a scaled lower limit
	 */
	public float scaleLowLimit() {
		// This uses the raw lo_limit, which is still set when the parent low limit is null.
		return lo_limit * (float) Math.pow(10d, getLlm_scal());
	}

	/**
	 * Scaled value of the result high limit.
	 * @return a scaled high limit
	 */
	public float scaleHighLimit() {
		return hi_limit * (float) Math.pow(10d, getHlm_scal());
	}

	/**
	 * Given a scaled result / limit, format it according to the format string specified in the STDF file. Note that
	 * if for some reason standard Java format string processing fails, we fall back to a default, valid formatting.
	 * @param formatString a format string with a single %-escape
	 * @param scaledValue the value to format, already adjusted via {@link #scaleValue(float)} or one of its ilk
	 * @return a text version of <code>value</code>
	 */
	private String formatValue(String formatString, float scaledValue) {
		// A null format string falls straight through to Float.toString.
		if (formatString != null) {
			try {
				// The value is passed as a float, so an integer conversion such as %d throws
				// IllegalFormatConversionException and the plain form is used instead. Of the
				// caught cases, only a duplicate flag is logged. Format errors that are not caught
				// here, such as a second %-escape with no argument, propagate to the caller.
				return String.format(formatString, scaledValue);
			}
			catch (IllegalFormatConversionException illegal) {
			}
			catch (MissingFormatWidthException missing) {
			}
			catch (UnknownFormatConversionException unknown) {
			}
			catch (DuplicateFormatFlagsException df) {
				logger.info(df.toString() + " for format " + formatString + " for test " + this);
			}
		}
		return Float.toString(scaledValue);
	}

	/**
	 * Given a raw result, format it into a string.
	 * <p>
	 * If the <code>Display Scaled Test Results Using Format String</code> option is set, the scaled result is
	 * formatted with the result format string. If the <code>Display Unscaled Test Results Using Format String</code>
	 * is set, the raw result is formatted with it. Otherwise, if the <code>Display Scaled Test Results</code> option
	 * is set, the scaled result is printed plainly, else the raw result.
	 * @param result a non-scaled result
	 * @return a string corresponding to <code>result</code>
	 */
	public String formatResult(float result) {
		// The options are checked in a fixed precedence: scaled with format, then unscaled with
		// format, then scaled plain, then raw. The first option that is set wins.
		if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results Using Format String")) {
			return formatValue(getC_resfmt(), scaleResult(result));
		}
		else if (NewOptionsManager.getInstance().optionIsTrue("Display Unscaled Test Results Using Format String")) {
			return formatValue(getC_resfmt(), result);
		}
		if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results")) {
			return Float.toString(scaleResult(result));
		}
		return Float.toString(result);
	}

	/**
	 * Given our test, format the lower limit as a string.
	 * <p>
	 * Note that the option flags matter here. See {@link #formatResult(float)} for more information.
	 * @param showUnitIfScaled if <code>Display Scaled Test Results Using Format String</code> is enabled, should the
	 *            unit be displayed too?
	 * @return an empty string in the case <code>getLowLimit() == null</code> and otherwise a string representing
	 *         our low limit
	 * @see #formatHighLimit(boolean)
	 */
	public String formatLowLimit(boolean showUnitIfScaled) {
		// A null low limit gives an empty string whatever the options are. This check also makes
		// the unboxing of getLowLimit() below safe.
		if (getLowLimit() == null) {
			return "";
		}
		else if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results Using Format String")) {
			if (showUnitIfScaled) {
				// The unit prefix comes from llm_scal, not res_scal, so a limit stored at a
				// different scale from the result gets its own prefix.
				return String.format("%s %s", formatValue(getC_llmfmt(), scaleLowLimit()),
						scaleUnit(units, getLlm_scal()));
			}
			return formatValue(getC_llmfmt(), scaleLowLimit());
		}
		else if (NewOptionsManager.getInstance().optionIsTrue("Display Unscaled Test Results Using Format String")) {
			return formatValue(getC_llmfmt(), getLowLimit());
		}
		else if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results")) {
			return Float.toString(scaleLowLimit());
		}
		else {
			return Float.toString(getLowLimit());
		}
	}

	/**
	 * Given our test, format the upper limit as a string.
	 * @param showUnitIfScaled if <code>Display Scaled Test Results</code> or
	 *            <code>Display Scaled Test Results Using Format String</code> are enabled, should the unit be
	 *            displayed too?
	 * @return an empty string for getHighLimit() == <code>null</code>, otherwise a string value based on the
	 *         high limit
	 * @see #formatLowLimit(boolean)
	 */
	public String formatHighLimit(boolean showUnitIfScaled) {
		// A null high limit gives an empty string whatever the options are, and it guards the
		// unboxing below.
		if (getHighLimit() == null) {
			return "";
		}
		else if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results Using Format String")) {
			if (showUnitIfScaled) {
				return String.format("%s %s", formatValue(getC_hlmfmt(), scaleHighLimit()),
						scaleUnit(units, getHlm_scal()));
			}
			return formatValue(getC_hlmfmt(), scaleHighLimit());
		}
		else if (NewOptionsManager.getInstance().optionIsTrue("Display Unscaled Test Results Using Format String")) {
			return formatValue(getC_hlmfmt(), getHighLimit());
		}
		else if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results")) {
			if (showUnitIfScaled) {
				return String.format("%s %s", Float.toString(scaleHighLimit()), scaleUnit(units, getHlm_scal()));
			}
			return Float.toString(scaleHighLimit());
		}
		else {
			return Float.toString(getHighLimit());
		}
	}

	/**
	 * Given a unit of measure (like "V") and a scale (3), returns the unit prefixed by the correct scale
	 * value (3 = m = "mV").
	 * @param unit a unit of measure
	 * @param scale a scale, with the key of {@link #scalePrefixes}
	 * @return the unit fully prefixed
	 */
	private String scaleUnit(String unit, short scale) {
		// A null unit gives an empty string, so no unit text is added to the limit.
		if (unit == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(scalePrefixes.get(Short.valueOf(scale))).append(unit);
		return sb.toString();
	}

	/**
	 * Returns the {@link #units} with the proper scale prefix attached (see {@link #scalePrefixes}).
	 * @return the unit fully prefixed
	 * @see #scaleUnit(String, short)
	 */
	public String scaleUnit() {
		// Scale 0, or a "%" unit, returns units unchanged, and that can be null. Otherwise units
		// "V" with res_scal 3 gives "mV".
		if (getRes_scal() == 0 || (units != null && units.equals("%"))) {
			return units;
		}
		else {
			StringBuilder sb = new StringBuilder();
			sb.append(scalePrefixes.get(Short.valueOf(getRes_scal()))).append(units);
			return sb.toString();
		}
	}

	@Override
	public void compareLimits(Float lowLimit, Float highLimit, Logger logger, int partIndex) {
		// Null and zero limits are never treated as changes, so a part reporting 0 keeps the
		// current limit.
		if (lowLimit != null && lowLimit.floatValue() != 0) {
			if (getLowLimit() != null) {
				if (Float.compare(lowLimit.floatValue(), getLowLimit().floatValue()) != 0) {
					variableLimits = true;
					adjustVariableLowLimit(lowLimit, partIndex);
				}
			}
		}
		if (highLimit != null && highLimit.floatValue() != 0) {
			if (getHighLimit() != null) {
				if (Float.compare(highLimit.floatValue(), getHighLimit().floatValue()) != 0) {
					adjustVariableHighLimit(highLimit, partIndex);
					variableLimits = true;
				}
			}
		}
	}

	private void adjustVariableHighLimit(float newLimit, int partIndex) {
		Float limitObj = newLimit;
		// This is called before setHighLimit, so the old limit is the one recorded for the earlier
		// parts.
		variableHighLimits = adjustVariableLimit(variableHighLimits, limitObj, partIndex, getHighLimit());
		setHighLimit(limitObj);
	}

	private void adjustVariableLowLimit(float newLimit, int partIndex) {
		Float limitObj = newLimit;
		variableLowLimits = adjustVariableLimit(variableLowLimits, limitObj, partIndex, getLowLimit());
		setLowLimit(limitObj);
	}

	private IndexRange<Float> adjustVariableLimit(IndexRange<Float> current, Float newLimit, int partIndex,
			Float currentLimit) {
		if (current == null) {
			current = new IndexRange<Float>();
			// On the first change, the old limit is recorded through partIndex - 1 and the new one
			// at partIndex. For example, with 5.0 in force and 6.0 arriving at part 10, parts up
			// to 9 keep 5.0.
			current.appendThroughIndex(currentLimit, partIndex - 1);
		}
		current.appendThroughIndex(newLimit, partIndex);
		return current;
	}

	/**
	 * Before any variation has been seen, every part index gets the fixed limit.
	 */
	public Float getVariableHighLimit(int partIndex) {
		if (variableHighLimits == null) {
			return getHighLimit();
		}
		return variableHighLimits.find(partIndex);
	}

	public Float getVariableLowLimit(int partIndex) {
		if (variableLowLimits == null) {
			return getLowLimit();
		}
		return variableLowLimits.find(partIndex);
	}

	@Override
	public boolean isVariableLimits() {
		return variableLimits;
	}

	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		if (valueName.equals("Result Scale")) {
			return Short.valueOf(getRes_scal());
		}
		else if (valueName.equals("High Limit Scale")) {
			return Short.valueOf(getHlm_scal());
		}
		else if (valueName.equals("Low Limit Scale")) {
			return Short.valueOf(getLlm_scal());
		}
		else if (valueName.equals("Special Meanings")) {
			// The result is space-separated and keeps a trailing space unless Timestamp is the
			// last entry. It is empty when no flag is set.
			StringBuilder sm = new StringBuilder();
			if (isLotTest()) {
				sm.append("Lot ");
			}
			if (isWaferIdTest) {
				sm.append("WaferId ");
			}
			if (isXTest) {
				sm.append("X ");
			}
			if (isYTest) {
				sm.append("Y ");
			}
			if (isSerialIdTest) {
				sm.append("Unique Part ID ");
			}
			if (isSiteTest) {
				sm.append("Test Site ");
			}
			if (isTimestampTest) {
				sm.append("Timestamp");
			}
			return sm.toString();
		}
		return super.getValue(valueName);
	}

	@Override
	public String toString() {
		// Units are added only when they are non-null and non-empty. The scaled form follows the
		// same rules as scaleUnit().
		if (NewOptionsManager.getInstance().optionIsTrue("Include Units in Displayed Test Name") && units != null
				&& units.length() > 0) {
			StringBuilder sb = new StringBuilder(super.toString());
			sb.append("(");
			if (NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results")) {
				sb.append(scaleUnit());
			}
			else {
				sb.append(units);
			}
			sb.append(")");
			return sb.toString();
		}
		return super.toString();
	}

	public boolean isXTest() {
		return isXTest;
	}

	public void setXTest(boolean isXTest) {
		this.isXTest = isXTest;
	}

	public boolean isYTest() {
		return isYTest;
	}

	public void setYTest(boolean isYTest) {
		this.isYTest = isYTest;
	}

	public boolean isWaferIdTest() {
		return isWaferIdTest;
	}

	public void setWaferIdTest(boolean isWaferIdTest) {
		this.isWaferIdTest = isWaferIdTest;
	}

	public boolean isSerialIdTest() {
		return isSerialIdTest;
	}

	public void setSerialIdTest(boolean isSerialIdTest) {
		this.isSerialIdTest = isSerialIdTest;
	}

	public boolean isSiteTest() {
		return isSiteTest;
	}

	public void setSiteTest(boolean isSiteTest) {
		this.isSiteTest = isSiteTest;
	}

	public boolean isLotTest() {
		return isLotTest;
	}

	public void setLotTest(boolean isLotTest) {
		this.isLotTest = isLotTest;
	}

	public boolean isTimestampTest() {
		return isTimestampTest;
	}

	public void setTimestampTest(boolean isTimestampTest) {
		this.isTimestampTest = isTimestampTest;
	}

	@Override
	public TestSubType getSubType() {
		return TestSubType.parametric;
	}

	@Override
	public void setValue(String valueName, String value) throws UnsupportedOperationException {
		try {
			// Every name containing "Scale" is handled here and never reaches super.setValue. An
			// unmatched scale name is silently ignored.
			if (valueName.contains("Scale")) {
				short valueShort = Short.parseShort(value);
				if (valueName.equals("Result Scale")) {
					setRes_scal(valueShort);
				}
				else if (valueName.equals("Low Limit Scale")) {
					setLlm_scal(valueShort);
				}
				else if (valueName.equals("High Limit Scale")) {
					setHlm_scal(valueShort);
				}
			}
			else {
				super.setValue(valueName, value);
			}
		}
		catch (NumberFormatException nfe) {
			// A value that is not a number or lies outside the short range (-32768..32767) is
			// logged, and the scale is left unchanged.
			Logger.getLogger("spry.model").info(nfe.toString());
		}
	}
}
