/*
 * Identifies one group of summary data by lot, sub-lot label and tester head/site, and gives these
 * keys a total order and a readable label. Each key may be null.
 */
package spry.model;

import spry.model.equipment.TesterHeadSite;

public class SummaryGroup implements Comparable<SummaryGroup>
	{
	public String lot = null;
	public String subLotLabel = null;
	public TesterHeadSite ths = null;
	
	public SummaryGroup()
		{
		super();
		}

	@Override
	public int compareTo (SummaryGroup o)
		{
		// Keys are compared in the order lot, sub-lot label, then site; a null key sorts after any
		// non-null one, and two nulls tie and fall through to the next key. For example, lot "A"
		// against a null lot returns -1, so "A" comes first.
		int cmp = 0;
		if (lot == null)
			{
			if (o.lot != null)
				return 1;
			}
		else
			{
			if (o.lot == null)
				return -1;
			cmp = lot.compareTo(o.lot);
			}
		if (cmp != 0)
			return cmp;
		
		if (subLotLabel == null)
			{
			if (o.subLotLabel != null)
				return 1;
			}
		else
			{
			if (o.subLotLabel == null)
				return -1;
			cmp = subLotLabel.compareTo(o.subLotLabel);
			}
		if (cmp != 0)
			return cmp;
		if (ths == null)
			{
			if (o.ths != null)
				return 1;
			}
		else
			{
			if (o.ths == null)
				return -1;
			cmp = ths.compareTo(o.ths);
			}
		return cmp;
		}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// A space is added only when a later field follows, so lot "L1" with no sub-lot and site 3
		// gives "L1 Site 3".
		if (lot != null) {
			sb.append(lot.toString());
			if (subLotLabel != null || ths != null) {
				sb.append(" ");
			}
		}
		
		if (subLotLabel != null) {
			sb.append(subLotLabel.toString());
			if (ths != null) {
				sb.append(" ");
			}
		}
		
		if (ths != null) {
			sb.append("Site ").append(ths.getSiteNumber());
		}
		
		return sb.toString();
	}

	public String getLot()
		{
		return lot;
		}
	
	public void setLot(String lot)
		{
		this.lot = lot;
		}

	public void setLot(Lot lot)
		{
		// A null Lot becomes an empty string, not null, so it sorts before any other lot text
		// instead of after all lots.
		this.lot = (lot == null ? "" : lot.toString());
		}

	public String getSubLotLabel()
		{
		return subLotLabel;
		}
	
	public void setSubLotLabel(String value)
		{
		subLotLabel = value;
		}
	
	public TesterHeadSite getThs()
		{
		return ths;
		}

	public void setThs(TesterHeadSite ths)
		{
		this.ths = ths;
		}
	}
