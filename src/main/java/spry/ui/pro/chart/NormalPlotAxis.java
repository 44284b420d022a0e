/*
 * Supplies a number axis whose vertical ticks mark probability values (0 to 1) labelled as
 * percentages, as on a normal probability plot. The constructor first sets the label pattern and
 * then builds a trimmed cumulative normal table from the given mean and variance, which it keeps
 * in the cumulative field. Tick generation reads only the shared formatter and not that table.
 */
package spry.ui.pro.chart;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.NormalDistributionFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public class NormalPlotAxis extends NumberAxis 
{
  
	private static final long serialVersionUID = 1L;

	// value formatting support
    protected final NumberFormat numberFormatterObj = NumberFormat.getInstance();
    
    /**
     * Cumulative normal probabilities in ascending order, each from just above 0.001 upward,
     * trimmed by the same count at both ends.
     */
    private double [] cumulative;    
    private static int N = 10000; // number of samples

    public NormalPlotAxis (String label, double mean, double variance) 
    {
		super(label);

		setupNumberFmtObj();
		
		initNormalDistribution(mean, variance);
    }

    
    /*
     * Builds a trimmed cumulative gaussian distribution of given mean and variance
     */
	private void initNormalDistribution(double mean, double variance)
	{
		Function2D normal = new NormalDistributionFunction2D(mean, Math.sqrt(variance)); //use jfreeChart Normal distributor
		// Samples the density across six standard deviations either side of the mean, e.g. mean 0
		// and variance 4 give the range -12 to 12 in N points.
		XYDataset dataset = DatasetUtilities.sampleFunction2D(normal, mean - 6*Math.sqrt(variance), mean + 6*Math.sqrt(variance), N, "Normal");
		double [] temp = new double [N];
		
		
		
		// Make the cumulative
		temp[0] = 0;
		// A running sum of density samples is proportional to the distribution function, so
		// dividing by the final sum leaves the last entry at exactly 1; the first sample is left
		// out and held at 0.
		for (int i = 1; i < N; i++)
			temp[i] = temp[i-1] + dataset.getYValue(0, i);
		
		// Normalize to 1
		for (int i = 0; i < N; i++)
			temp[i] /= temp[N-1];
		
		int index = 0;
		// Collapse array 
		for (int i = 0; i < N; i++)
		{
			if (temp[i] > 0.001)
			{
				index = i;
				break;
			}
		}
		
		// Drops index entries from each end, relying on the normal curve's symmetry to trim the
		// upper tail to match the lower; e.g. index 1200 leaves 10000 - 2400 = 7600 entries.
		int M =  N - 2 * index;
		cumulative = new double [M];
		for (int i = 0; i < M; i++)
			cumulative[i] = temp[i+index];
	}
	
	/*
	 * Transform the data vs normal distribution
	 */
	private double normalTransform(double dataVal)
	{
		int M = cumulative.length;
		
		// Check range
		if (dataVal < cumulative[0])
			return 0;
		else if (dataVal > cumulative[M-1])
			return 1.0;	 
		
		// Regular case
		for (int i = 0; i < M-1; i++)
		{
			if (dataVal >= cumulative[i] && dataVal < cumulative[i+1])
			{
				return (double) (i * 1) / M;
			}
		}
		return 0;
	}    

    
   
    /**
     * Sets up the number format pattern.
     */
    protected void setupNumberFmtObj() 
    {
    	if (numberFormatterObj instanceof DecimalFormat )
    	{
    		DecimalFormat format = (DecimalFormat) numberFormatterObj;
	    	// One optional decimal place, so percent values such as 25.0 print as "25".
	    	String numberPattern = "0.#";
	    	format.applyPattern(numberPattern);
    	}
    }// setupNumberFmtObj()
    
    protected List refreshTicksVertical(Graphics2D g2,
            Rectangle2D dataArea, RectangleEdge edge) {
    	
        List result = new ArrayList();
        Font tickLabelFont = getTickLabelFont();

        g2.setFont(tickLabelFont);
        // The two extreme ticks are fixed values with literal percent labels, outside the per-cent
        // steps that follow.
        result.add(new NumberTick(new Double(0.001), "0.1", TextAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, 0.0));
        result.add(new NumberTick(new Double(0.999), "99.9", TextAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, 0.0));

        // add a tick at every percent; only selected ones get a label
		
        int count = 1; 
        // The value grows by repeated addition of 0.01, so it carries small floating-point error.
        for (double d = 0.01; d <= 1.0; d+= 0.01) {
		
        double currentTickValue = d;
        String tickLabel;
        NumberFormat formatter = this.numberFormatterObj;

        // Labels only 1, 10, 25, 50, 75, 90 and 99 percent, plus 100 if the loop reaches it; the
        // other ticks stay unlabelled.
        if (count == 1 || count == 99 || count == 10 || count == 90 || count % 25 == 0)
		{
            // The pattern rounds away accumulated error, e.g. a value near 0.1 times 100 gives
            // about 9.9999999, which prints as "10".
            tickLabel = formatter.format(currentTickValue * 100);
		}
		else
		{
			tickLabel = "";
		}

        count++;
        
        TextAnchor anchor = null;
        TextAnchor rotationAnchor = null;
        double angle = 0.0;
        anchor = TextAnchor.CENTER_RIGHT;
        rotationAnchor = TextAnchor.CENTER_RIGHT;
        result.add(new NumberTick(new Double(currentTickValue), tickLabel, anchor, rotationAnchor,angle));
		}
        
        return result;
    }

}
