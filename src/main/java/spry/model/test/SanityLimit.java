package spry.model.test;

import com.google.common.base.Predicate;

import spry.model.BasicSummary;
import spry.model.util.SigmaAlgorithm;

/**
 * a simple utility class to provide a way to get our sanity limit results
 */
public class SanityLimit implements Predicate<NumericResult> {

	private Double low;
	private Double high;

	/**
	 * Construct a new instance with the given bounding limits.
	 * @param low a value below which a part shouldn't go.
	 * @param high a value above which a part shouldn't go.
	 */
	public SanityLimit(Double low, Double high) {
		this.low = low;
		this.high = high;
	}

	/**
	 * Generate a default sanity range based on the currently active defaults. This centralizes the decision of
	 * what the range should be and how it should be represented.
	 * @param bs the summary the range is computed from
	 * @return a sanity range, never <code>null</code>.
	 */
	public static SanityLimit makeDefaultSanityLimits(BasicSummary<?> bs) {
		SigmaAlgorithm alg = SigmaAlgorithm.getPreferredSanityAlgorithm();
		int sigmaCount = SigmaAlgorithm.getPreferredSanityCount();
		return new SanityLimit(alg.getMinPat(sigmaCount, bs), alg.getMaxPat(sigmaCount, bs));
	}

	@Override
	public boolean apply(NumericResult tr) {
		if (tr != null && tr.getResultCount() != 0) {
			float result = tr.getResultN(0);
			if (applyLow(result) && applyHigh(result)) {
				return true;
			}
		}
		return false;
	}

	public boolean applyLow(float result) {
		if (low != null) {
			if (low.doubleValue() > result) {
				return false;
			}
		}
		return true;
	}

	public boolean applyHigh(float result) {
		if (high != null) {
			if (high.doubleValue() < result) {
				return false;
			}
		}
		return true;
	}

	public Double getLow() {
		return low;
	}

	public void setLow(Double low) {
		this.low = low;
	}

	public Double getHigh() {
		return high;
	}

	public void setHigh(Double high) {
		this.high = high;
	}
}
