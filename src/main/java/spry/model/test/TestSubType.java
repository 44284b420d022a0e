/*
 * Maps each kind of test to the Test subclass that represents it, and builds a new instance of
 * that subclass from a test number and name.
 */
package spry.model.test;

import spry.model.Test;

public enum TestSubType {
    // These aren't field values.  They identify the Test subclass to construct for each kind of test.
    parametric(ParametricTest.class),  
    multi(MultipleParametricTest.class),
    functional(FunctionalTest.class),
    mprSinglePin(MprSinglePinTest.class);
    
    
    private Class<? extends Test> typeClass;

    TestSubType(Class<? extends spry.model.Test> c) {
        typeClass = c;
    }
    
    public Class<? extends Test> getTestClass() {
        return typeClass;
    }
    
    /**
     * Picks the constructor by comparing this constant; for functional the long number is narrowed
     * to int, so a number above Integer.MAX_VALUE loses its high bits.
     */
    public Test makeTest(long num, String name) {
        if (this == parametric)
            return new ParametricTest(num, name);
        else if (this == multi)
            return new MultipleParametricTest(num, name);
        else if (this == functional)
            return new FunctionalTest((int)num, name);
        else if (this == mprSinglePin)
            return null;
        else
            return null;
    }
}
