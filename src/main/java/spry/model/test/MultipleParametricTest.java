package spry.model.test;

import com.google.common.collect.Maps;

import java.util.Map;

import spry.model.Pin;
import spry.reader.stdf.MPR;
import spry.util.StringUtils;

/** Multiple parametric test. */
public class MultipleParametricTest extends ParametricTest {

    // The start and increment input values from the first record.
    private transient float start_in;
    private transient float incr_in;

    /**
     * Pin table indexes of the results, in result order. The same array is stored and returned,
     * not a copy.
     */
    private transient int[] defaultRtn_indx;

    // The units of the above, see units/lo_spec/hi_spec
    private transient String units_in;
    private transient int maxResults = 0;
    /**
     * Created on the first pin lookup and null until then.
     */
    private transient Map<Integer, MprSinglePinTest> pinTests = null;

    /** Initialize a new <code>MultipleParametricTest</code>. */
    public MultipleParametricTest(long num, String name) {
        super(num, name);
    }

    /** Initialize a new <code>MultipleParametricTest</code>. */
    public MultipleParametricTest(MPR mpr) {
        super(mpr.getTest_num(), mpr.getTest_txt());
        setName(mpr.getTest_txt());
        setRes_scal(mpr.getRes_scal());
        setLo_limit(mpr.getLo_limit());
        setTest_num(mpr.getTest_num());
        setLlm_scal(mpr.getLlm_scal());
        setOpt_flag(mpr.getOpt_flag());
        setC_llmfmt(mpr.getC_llmfmt());
        setHlm_scal(mpr.getHlm_scal());
        setC_hlmfmt(mpr.getC_hlmfmt());
        setAlarm_id(mpr.getAlarm_id());
        setHi_spec(mpr.getHi_spec());
        setHi_limit(mpr.getHi_limit());
        setLo_spec(mpr.getLo_spec());
        setC_resfmt(mpr.getC_resfmt());
        setUnits(mpr.getUnits());
        this.start_in = mpr.getStart_in();
        this.incr_in = mpr.getIncr_in();
        this.units_in = mpr.getUnits_in();

        // And again from the super-est of them all.
        setLowLimit(mpr.getLo_limit());
        setHighLimit(mpr.getHi_limit());
        setUnit(mpr.getUnits());
        
        if (mpr.getRslt_cnt() > maxResults) {
        	maxResults = mpr.getRslt_cnt();
        }
    }

    // Some canned methods to make the use of this object in other sections
    // read closer to English.

    public float getIncr_in() { return incr_in; }

    public void setIncr_in(float incr_in) { this.incr_in = incr_in; }

    public int[] getDefaultRtn_indx() {
        return defaultRtn_indx;
    }
    
    public int getDefaultRtn_indx(int index) {
    	if (defaultRtn_indx != null) {
    		return defaultRtn_indx[index];
    	}
    	// With no array set, any index fails the same way as an out-of-range index.
    	throw new ArrayIndexOutOfBoundsException("Accessed index " + index + " on null rtn_indx for " + this);
    }

    public void setDefaultRtn_indx(int[] rtn_indx) {
        this.defaultRtn_indx = rtn_indx;
    }
    
    /**
     * Needs the array to be set first, and writes into it in place.
     */
    public void setDefaultRtn_indx(int index, int value) {
    	defaultRtn_indx[index] = value;
    }

    public float getStart_in() {
        return start_in;
    }

    public void setStart_in(float start_in) { this.start_in = start_in; }

    public String getUnits_in() {
        return units_in;
    }

    public void setUnits_in(String units_in) { this.units_in = units_in; }
    
    // Return the maximum number of results.
    public int getMaxResultCount() {
    	return maxResults;
    }

    @Override
    public String getTSRTypeCode() {
        return "M";
    }
    
    /**
     * Builds one pin view per entry of the index array, looking each pin up in the pin map by
     * table index.
     */
    private void makePinSpecificTests() {
    	int[] pinIndexes = getDefaultRtn_indx();
    	if (pinIndexes == null || pinIndexes.length == 0) return;
    	Map<Integer, Pin> pinMap = getPinMap();
    	int pinTableIndex;
    	for (int pinIndex = 0; pinIndex < pinIndexes.length; pinIndex++) {
    		pinTableIndex = pinIndexes[pinIndex];
    		getPinSpecificTest(pinMap.get(pinTableIndex), pinTableIndex);
    	}
    }
    
    /**
     * indx is a position in the index array, not a pin table index. With array {5, 9}, indx 1
     * gives the view for pin table index 9. Past the end of the array, or with no array, the
     * result is null.
     */
    public MprSinglePinTest getPinSpecificTestForRawIndex(int indx) {
    	if (pinTests == null) {
    		makePinSpecificTests();
    	}
    	int[] pinIndexes = getDefaultRtn_indx();
    	if (pinIndexes == null || pinIndexes.length == 0 || pinIndexes.length <= indx) {
    		return null;
    	}
    	return getPinSpecificTest(null, pinIndexes[indx]);
    }
    
    public MprSinglePinTest getPinSpecificTest(Pin pin, int pinIndex) {
    	// A pin index of -1 gets no view.
    	if (pinIndex == -1) {
    		return null;
    	}
    	MprSinglePinTest test = null;
    	
    	// The map must exist before makePinSpecificTests runs, because that calls back into this
    	// method and would otherwise start the build again without end.
    	if (pinTests == null) {
    		pinTests = Maps.newHashMap();
    		makePinSpecificTests();
    	} else {
    		test = pinTests.get(pinIndex);
    	}
    	
    	// It is possible that the pin was not linked when makePinSpecificTests is called, i.e., the
    	//  pin may not be in the getDefaultRtn_indx array. If the key was used as the getDefaultRtn_indx
    	//  index, i.e., not a Pin object passed in, then this condition can occur as the getDefaultRtn_indx
    	//  array of pin table indexes cannot predict the future (think Tessent MBIST).
    	if (test == null) {
    		test = new MprSinglePinTest(this, StringUtils.formatPinName(pin), pinIndex);
    		pinTests.put(pinIndex, test);
    	}
    	
    	return test;
    }

    @Override
    public TestSubType getSubType() {
        return TestSubType.multi;
    }

}
