package spry.model;

import spry.model.equipment.TesterHeadSiteHolder;

/**
 * Abstract base class for data structures that summarize a particular
 * LotInsertion's contents
 */
public abstract class AbstractLotInsertionSummary
    implements TesterHeadSiteHolder {
    
    private transient LotInsertion lotInsertion = null;
	
	public LotInsertion getLotInsertion() {
		return lotInsertion;
	}

	public void setLotInsertion(LotInsertion li) {
		lotInsertion = li;
	}

    public int compareTo(AbstractLotInsertionSummary other) {
        if (other == null) return -1;
        return toString().compareTo(other.toString());
    }
}
