package spry.model.bin;

import java.util.function.Function;

import spry.model.util.ResultsSummary;
import spry.util.NewOptionsManager;

/**
 * Filters summaries for display and accepts only BinSummary instances. Soft-bin summaries are
 * rejected in hard-bin mode. Zero-count bins are rejected unless the "Show Empty Bins" option was
 * true when the matcher was created.
 */
public class BinHardnessMatcher implements Function<ResultsSummary<?, ?>, Boolean> {
	boolean useHardBin;
	private boolean allowEmpty = NewOptionsManager.getInstance().optionIsTrue("Show Empty Bins");
 
	public BinHardnessMatcher(boolean useHard) {
		this.useHardBin = useHard;
	}

	@Override
	public Boolean apply(ResultsSummary<?, ?> rs) {
		if (rs instanceof BinSummary<?, ?>) {
			BinSummary<?, ?> bs = (BinSummary<?, ?>) rs;

			if (useHardBin && bs.getBin() instanceof SoftBin) 
				return false;

			if (!allowEmpty) { 
				if (bs.getTotalPartsInBin() == 0) 
					return false; 
			} 

			return true;
		}
		return false;
	}
}
