package spry.model.test;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.function.DoubleConsumer;

import spry.model.Test;
import spry.util.DoubleToDouble;
import spry.util.NewOptionsManager;
import spry.util.ResultListSummaryFunction;

/**
 * Uses a {@link DoubleToDouble} for basic evaluation of test result's numeric value.
 */
public class TestResultScaler implements Function<NumericResult, Double> {
    
    /** 
     *  True if the results are scaled.
     * @see #scale()
     */
    boolean scaleResults = scale();
    
    private ResultListSummaryFunction summaryFunction = null;
    private DoubleToDouble otherFunction = null;
    
    /** A {@code DoubleToDouble} that gets the log base 10 of the number.*/
    public static DoubleToDouble log10 = n -> Math.log10(n);
    
    /** a {@code ResultListSummaryFunction} that gets the count of results. */
    public static ResultListSummaryFunction   count = n -> n.size();
    /** a {@code DoubleToDouble} that returns the square of the number. */
    public static DoubleToDouble              square = n -> n*n;
    
    public boolean isSummary() {return summaryFunction != null;}
    /** 
     * Sets a function that can summarize a collection of NumericResults.
     * 
     * @param value 
     * a {@code ResultListSummaryFunction} to summarize a collection of NumericResults.
     * 
     */
    public void setSummaryFunction (ResultListSummaryFunction value) {
        summaryFunction = value;
    }
    
    public double summarize(Collection<? extends NumericResult> results) {
        return summaryFunction.apply(results);
    }
    
    /**
     * For each {@code NumericResult} in the given {@code Iterable}, applies this
     * {@code TestResultScaler} to get the result's first value, then calls {@code dc.accept(dbl)},
     * passing the resulting value.  If the given {@code Iterable} is {@code null}, no values are
     * passed to {@code dc}.  NaN ({@link Double#NaN}) is never passed.
     *
     * @param results An {@code Iterable} of {@code NumericResult}s, which may be {@code null}
     * @param dc A {@code DoubleConsumer} that will receive the values. 
     * @see DoubleConsumer
     */
    public void useNonNullValues(Iterable<? extends NumericResult> results, DoubleConsumer dc){
        if (results == null) 
            return;
        for (NumericResult tr : results) {
            double r;
            if (! (tr instanceof TestResult))
                r = otherFunction == null ? tr.getResultN(0) 
                                          : otherFunction.apply(tr.getResultN(0));
            else 
                r = transform(((TestResult)tr).getTest(), tr.getResultN(0));
            if (!Double.isNaN(r))
                dc.accept(r);
        }
    }
    
    /** 
     *  Returns the transformed result value of <var>tr</var>, or {@code null} if it has no results.
     */
    @Override
    public Double apply(NumericResult tr) {
        if (tr.getResultCount() == 0) 
            return null;
        return transform(tr);
    }   
    
    /** 
     *  Returns a double representing the result value of the <var>nr</var> argument 
     * scaled as necessary.
     * @see #scaleResults
     * @see ParametricTest#getRes_scal()
     */
    public double transform(NumericResult nr) {
        if (! (nr instanceof TestResult))
            return otherFunction == null ? nr.getResultN(0) 
                                         : otherFunction.apply(nr.getResultN(0));
        return transform(((TestResult)nr).getTest(), nr.getResultN(0));
    }
    
    /** 
     * Returns a double representing the <var>value</var> argument scaled as necessary.
     * @see #scaleResults
     * @see ParametricTest#getRes_scal()
     */
    public double transform (Test test, double value) { 
        double factor = 1.0;
        if (scaleResults && test != null && test instanceof ParametricTest)
            factor = makeFactor(((ParametricTest) test).getRes_scal());
        if ((scaleResults) && (factor != 1.0)) {
            if (otherFunction != null)
                return otherFunction.apply(value * factor);
            return value * factor;
        }
        return otherFunction == null ? value 
                                     : otherFunction.apply(value);
    }

    /**
     *  Gets the value of <tt>otherFunction</tt> (after the {@link #transform(Test, double)} scaling).
     */
    public DoubleToDouble getOtherFunction() {
        return otherFunction;
    }

    /**
     * Set the <tt>otherFunction</tt> (after the {@link #transform(Test, double)} scaling).
     */
    public void setOtherFunction(DoubleToDouble otherFunction) {
        this.otherFunction = otherFunction;
    }

    /** Comparisons are identity only. */
    @Override
    public boolean equals(Object o)
    {
        return o == this;
    }
    
    public static double makeFactor(short scale){
        return Math.pow(10, scale);
    }
    
    static boolean scale(){
        return NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results") 
            || NewOptionsManager.getInstance().optionIsTrue("Display Scaled Test Results Using Format String");
    }
    
    /* Return the low limit, divided by the scale factor if necessary. */
    public static java.lang.Float descaleLowLimit(java.lang.Float scaledValue, Test test){
        if (scaledValue==null || test==null)
            return null;
        if (test instanceof ParametricTest) {
            return descaleLimit(scaledValue,((ParametricTest)test).getRes_scal());        
        }
        return scaledValue;
    }
    
    /* Return the high limit, divided by the scale factor if necessary. */
    public static java.lang.Float descaleHighLimit(java.lang.Float scaledValue, Test test){
        if (scaledValue==null || test==null)
            return null;
        if (test instanceof ParametricTest) {
            return descaleLimit(scaledValue,((ParametricTest)test).getRes_scal());
        }
        return scaledValue;
    }
    
    private static Float descaleLimit(Float scaledValue, short scale){
        if (scale == 0 || !scale())
            return scaledValue;  // no scaling applied
        return scaledValue = scaledValue / (float)makeFactor(scale);
    }

    
    /*
    Scale the limits to match the scaling being applied to the results. */
    public static Float[] makeScaledLimits(Test test){
        return makeScaledLimits(test.getLowLimit(), test.getHighLimit(), test);    
    }
    public static Float[] makeScaledLimits(Float lowLimit, Float highLimit, Test test){
        Float[] limits = new Float[2];
        limits[0] = lowLimit;
        limits[1] = highLimit;
        if (test instanceof ScalableTest) {
            boolean scaleValues = scale();
            if (scaleValues) {
                ScalableTest pt = (ScalableTest)test;
                float factor = (pt.getRes_scal()==0) ? 1f : (float)makeFactor(pt.getRes_scal());
                if (factor != 1f && limits[0] !=null)
                    limits[0] = factor   * limits[0];
                if (factor != 1f && limits[1] !=null)
                    limits[1] = limits[1] * factor;
            }
        }
        return limits;
    }
    
    /**
     * Return the units string to use for the low limit. If the results have been scaled, then
     * prepend a scaling prefix to the string.
     */
    public String getLowLimitUnit(Test test)
    {
        if (test instanceof ParametricTest && test.getUnit() != null) {
            ParametricTest pt = (ParametricTest)test;
            return scaleResults
                    ? ParametricTest.scalePrefixes.get(pt.getLlm_scal()) + pt.getUnit()
                    : pt.getUnit();
        } else 
            return test.getUnit() == null ? "" : test.getUnit();
    }
    /**
     * Return the units string to use for the high limit. If the results have been scaled, then
     * prepend a scaling prefix to the string.
     */
    public String getHighLimitUnit(Test test)
    {
        if (test instanceof ParametricTest && test.getUnit() != null) {
            ParametricTest pt = (ParametricTest)test;
            return scaleResults
                   ? ParametricTest.scalePrefixes.get(pt.getHlm_scal()) + pt.getUnit()
                   : pt.getUnit();
        } else 
            return test.getUnit() == null ? "" : test.getUnit();
    }

}
