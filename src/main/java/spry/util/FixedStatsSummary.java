package spry.util;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.StatisticalSummary;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/**
 * A statistical summary whose values are set rather than computed from data, e.g. when read back from JSON
 * (it is serialized by gson). Unknown doubles are NaN; unknown quartiles and percentiles are null.
 */
public class FixedStatsSummary implements StatisticalSummary
{
	private double min = Double.NaN;
	private double max = Double.NaN;
	private double sum = Double.NaN;
	private double sumSquares = Double.NaN;
	private long n = 0;
	private double mean = Double.NaN;
	private double stdDev = Double.NaN;
	private double variance = Double.NaN;
	private double median = Double.NaN;
	private Double q1 = null;
	private Double q3 = null;
	private Double pointFivePct = null;
	private Double twoPointFivePct = null;
	private Double tenPct = null;
	private Double ninetyPct = null;
	private Double ninetySevenPointFivePct = null;
	private Double ninetyNinePointFivePct = null;

	public FixedStatsSummary()
	{
	}

	/**
	 * Fixes the current values of a summary. Median, quartiles and percentiles are kept when the summary holds
	 * its values (DescriptiveStatistics).
	 *
	 * @return the summary itself if it is already fixed, null for null
	 */
	public static FixedStatsSummary makeSummary(StatisticalSummary s)
	{
		if (s == null || s instanceof FixedStatsSummary)
		{
			return (FixedStatsSummary) s;
		}
		FixedStatsSummary f = new FixedStatsSummary();
		f.min = s.getMin();
		f.max = s.getMax();
		f.sum = s.getSum();
		f.n = s.getN();
		f.mean = s.getMean();
		f.stdDev = s.getStandardDeviation();
		f.variance = s.getVariance();
		if (s instanceof SummaryStatistics)
		{
			f.sumSquares = ((SummaryStatistics) s).getSumsq();
		}
		else if (s instanceof DescriptiveStatistics)
		{
			DescriptiveStatistics d = (DescriptiveStatistics) s;
			f.sumSquares = d.getSumsq();
			f.median = d.getPercentile(50);
			f.q1 = d.getPercentile(25);
			f.q3 = d.getPercentile(75);
			f.pointFivePct = d.getPercentile(0.5);
			f.twoPointFivePct = d.getPercentile(2.5);
			f.tenPct = d.getPercentile(10);
			f.ninetyPct = d.getPercentile(90);
			f.ninetySevenPointFivePct = d.getPercentile(97.5);
			f.ninetyNinePointFivePct = d.getPercentile(99.5);
		}
		return f;
	}

	@Override
	public double getMin()
	{
		return min;
	}

	public void setMin(double min)
	{
		this.min = min;
	}

	@Override
	public double getMax()
	{
		return max;
	}

	public void setMax(double max)
	{
		this.max = max;
	}

	@Override
	public double getSum()
	{
		return sum;
	}

	public void setSum(double sum)
	{
		this.sum = sum;
	}

	public void setSumSquares(double sumSquares)
	{
		this.sumSquares = sumSquares;
	}

	@Override
	public long getN()
	{
		return n;
	}

	public void setN(long n)
	{
		this.n = n;
	}

	@Override
	public double getMean()
	{
		return mean;
	}

	public void setMean(Double mean)
	{
		this.mean = mean;
	}

	@Override
	public double getStandardDeviation()
	{
		return stdDev;
	}

	public void setStdDev(Double stdDev)
	{
		this.stdDev = stdDev;
	}

	@Override
	public double getVariance()
	{
		return variance;
	}

	public void setVariance(Double variance)
	{
		this.variance = variance;
	}

	/** @return the median, NaN when unknown */
	public double getMedian()
	{
		return median;
	}

	public void setMedian(Double median)
	{
		this.median = median;
	}

	public Double getQ1()
	{
		return q1;
	}

	public void setQ1(Double q1)
	{
		this.q1 = q1;
	}

	public Double getQ3()
	{
		return q3;
	}

	public void setQ3(Double q3)
	{
		this.q3 = q3;
	}

	public Double getPointFivePct()
	{
		return pointFivePct;
	}

	public Double getTwoPointFivePct()
	{
		return twoPointFivePct;
	}

	public Double getTenPct()
	{
		return tenPct;
	}

	public Double getNinetyPct()
	{
		return ninetyPct;
	}

	public Double getNinetySevenPointFivePct()
	{
		return ninetySevenPointFivePct;
	}

	public Double getNinetyNinePointFivePct()
	{
		return ninetyNinePointFivePct;
	}
}
