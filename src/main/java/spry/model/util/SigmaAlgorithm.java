/*
 * Computes lower and upper sigma limits as center minus or plus sigmaCount times a spread scalar,
 * with the center and scalar chosen by the constant. Static methods persist the preferred
 * algorithm and counts for both the main limits and the sanity limits through java.util.prefs.
 * Values are read lazily and cached in static fields, with null or -1 meaning not yet loaded.
 */
package spry.model.util;

import java.util.prefs.Preferences;

import spry.model.BasicSummary;

/**
 * Different type of algorithm for doing the center and scalar for calculating sigma boundary limits.
 * 
 */
public enum SigmaAlgorithm {
	/**
	 * The descriptions are what toString returns.
	 */
	STANDARD_DEVIATION("Center:Mean and Sigma:Standard Deviation"), IQR_BASED("Center:Median and Robust Sigma:IQR/1.349");

	/**
	 * Every preference is stored under this package's user node. The algorithms are stored by
	 * ordinal, so reordering the constants changes what the stored values mean.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(SigmaAlgorithm.class);
	private static int preferredSigmaCount = -1;
	private static SigmaAlgorithm preferredAlgorithm = null;
	private static int preferredSanityCount = -1;
	private static SigmaAlgorithm preferredSanityAlgorithm = null;
	private static final String ALGORITHM_KEY = "sigmaAlgorithm";
	private static final String COUNT_KEY = "sigmaCount";
	private static final String SANITY_ALGORITHM_KEY = "sanityAlgorithm";
	private static final String SANITY_COUNT_KEY = "sanityCount";

	private String name;

	SigmaAlgorithm(String n) {
		this.name = n;
	}

	public double getMinPat(int sigmaCount, BasicSummary<?> summary) {
		return getPat(sigmaCount, summary, false);
	}

	public double getMaxPat(int sigmaCount, BasicSummary<?> summary) {
		return getPat(sigmaCount, summary, true);
	}

	/**
	 * For example, STANDARD_DEVIATION with a mean of 10, a deviation of 2 and a sigmaCount of 6
	 * gives 22 for the high limit and -2 for the low one. A null summary gives NaN.
	 */
	private double getPat(int sigmaCount, BasicSummary<?> summary, boolean isHigh) {
		if (summary == null) {
			return Double.NaN;
		}

		Double scalar = null;
		Double center = null;

		if (this == SigmaAlgorithm.STANDARD_DEVIATION) {
			scalar = summary.getStandardDeviation();
			center = summary.getMean();
		} else if (this == SigmaAlgorithm.IQR_BASED && summary.isMedianValid()) {
			center = summary.getMedian();
			// Dividing by 1.349 turns the IQR into a sigma estimate. For example, an IQR of 2.698
			// with a median of 5 and a count of 3 gives 11 for the high limit and -1 for the low
			// one.
			scalar = summary.getIqr() / 1.349;
		}
		if (scalar == null || center == null || scalar == Double.NaN || center == Double.NaN) {
			return Double.NaN;
		}
		scalar *= sigmaCount;
		if (isHigh) {
			return center + scalar;
		} else {
			return center - scalar;
		}
	}

	@Override
	public String toString() {
		return name;
	}

	public static void setPreferredAlgorithm(SigmaAlgorithm sa) {
		if (sa == null)
			return;
		preferredAlgorithm = sa;
		prefs.putInt(ALGORITHM_KEY, sa.ordinal());
	}

	public static SigmaAlgorithm getPreferredAlgorithm() {
		if (preferredAlgorithm == null) {
			// Falls back to IQR_BASED when no value has been stored.
			preferredAlgorithm = SigmaAlgorithm.values()[prefs.getInt(ALGORITHM_KEY, SigmaAlgorithm.IQR_BASED
					.ordinal())];
		}
		return preferredAlgorithm;
	}

	public static void setPreferredSigmaCount(int count) {
		preferredSigmaCount = count;
		prefs.putInt(COUNT_KEY, count);
	}

	public static int getPreferredSigmaCount() {
		if (preferredSigmaCount == -1) {
			// The default is 6 sigma when nothing has been stored; the sanity count below defaults
			// to 3.
			preferredSigmaCount = prefs.getInt(COUNT_KEY, 6);
		}
		return preferredSigmaCount;
	}

	public static void setPreferredSanityCount(int count) {
		preferredSanityCount = count;
		prefs.putInt(SANITY_COUNT_KEY, count);
	}

	public static int getPreferredSanityCount() {
		if (preferredSanityCount == -1) {
			preferredSanityCount = prefs.getInt(SANITY_COUNT_KEY, 3);
		}
		return preferredSanityCount;
	}

	public static SigmaAlgorithm getPreferredSanityAlgorithm() {
		if (preferredSanityAlgorithm == null) {
			preferredSanityAlgorithm = SigmaAlgorithm.values()[prefs.getInt(SANITY_ALGORITHM_KEY,
					SigmaAlgorithm.IQR_BASED.ordinal())];
		}
		return preferredSanityAlgorithm;
	}

	public static void setPreferredSanityAlgorithm(SigmaAlgorithm value) {
		preferredSanityAlgorithm = value;
		prefs.putInt(SANITY_ALGORITHM_KEY, value.ordinal());
	}
}
