/*
 * Presents one pin's slice of a multiple parametric test as a test in its own right. Only the
 * parent test creates these, caching one per pin table index. The number, limits, unit, scaling,
 * program, conditions, pin map and part-fail flag are all read from that parent, so every pin test
 * of one parent shows the same values. Only the name, index and test order belong to each
 * instance.
 */
package spry.model.test;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import spry.model.DataHolder;
import spry.model.Pin;
import spry.model.Program;
import spry.model.Test;
import spry.model.TestConditionSet;

public class MprSinglePinTest extends Test implements ScalableTest {

    /**
     * Parent test shared by every pin test it created; all delegated reads and writes go to it.
     */
    private MultipleParametricTest test;
    /**
     * Pin table index this test is cached under in the parent; the parent never creates one for
     * -1.
     */
    private int index;
    private int testOrder;
    
    /**
     * The name is the parent's name joined to the pin name, e.g. parent "VOH" and pin "A0" give
     * "VOH_A0".
     */
    public MprSinglePinTest(MultipleParametricTest test, String pinName, int index) {
        super();
        this.test = test;
        this.index = index;
        
        
        StringBuilder sb = new StringBuilder(test.getName());
        sb.append("_").append(pinName);
        setName(sb.toString());
    }

    @Override
    public long getNumber() {
        return test.getNumber();
    }

    @Override
    public void setNumber(long value) {
        // Writes through to the parent, so every sibling pin test reports the new number too.
        test.setNumber(value);
    }

    @Override
    public Float getHighLimit() {
        return test.getHighLimit();
    }

    @Override
    public void setHighLimit(Float value) {
    }



    @Override
    public Float getLowLimit() {
        return test.getLowLimit();
    }



    @Override
    public void setLowLimit(Float f) {
    }



    @Override
    public Program getProgram() {
        return test.getProgram();
    }


    @Override
    public int compareTo(Test o) {
        return 0;
    }


    @Override
    public void setTestOrder(int value) {
        // Order is kept per pin test rather than taken from the parent.
        this.testOrder = value;
    }


    @Override
    public boolean isParametric() {
        return true;
    }


    @Override
    public short getRes_scal() {
        // Result scaling comes from the parent, so every pin's results scale alike.
        return test.getRes_scal();
    }


    @Override
    public String getUnit() {
        return test.getUnit();
    }


    @Override
    public void setUnit(String value) {
    }


    @Override
    public int getTestOrder() {
        return testOrder;
    }

    
    @Override
    public int getIndex() {
    	return index;
    }
    
    @Override
    public void setIndex(int index) {
    	this.index = index;
    }

    @Override
    public boolean isDoesNotAffectPartFail() {
        return test.isDoesNotAffectPartFail();
    }


    @Override
    public void setDoesNotAffectPartFail(boolean value) {
        // Like the test number, this flag is shared: setting it on one pin test changes it for all
        // pins of the parent.
        test.setDoesNotAffectPartFail(value);
    }


    @Override
    public void addTestCondition(TestConditionSet tc) {
        test.addTestCondition(tc);
    }


    @Override
    public Set<TestConditionSet> getTestConditions() {
        return test.getTestConditions();
    }


    @Override
    public Map<Integer, Pin> getPinMap() {
        return test.getPinMap();
    }


    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException {
        return null;
    }


    @Override
    public Object getKey(String name) throws UnsupportedOperationException {
        return null;
    }


    @Override
    public void setKey(String name, String value) throws UnsupportedOperationException {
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
	public TestSubType getSubType() {
		// Reports its own subtype so callers can tell it from the parent, which reports the multi
		// subtype.
		return TestSubType.mprSinglePin;
	}
	

}
