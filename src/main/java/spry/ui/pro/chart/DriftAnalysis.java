package spry.ui.pro.chart;

import java.util.List;

import spry.model.DataStore;
import spry.model.Test;

/** A class for drawing drift analysis charts which extends the trend chart - the differences betweens being that groups turn into lines
 * on the one chart, instead of being drawn separately and that there is a small set number of sequential groups.
 * 
 *
 */
public class DriftAnalysis extends PartTestXYChart
{

	public DriftAnalysis(DataStore ds, List<Test> t)
	{
		super(ds, t);
		this.separateChartPerGroup = false;
		sequentialGroupsChoice = false;

	}

	@Override
	public boolean showDrift()
	{
		return true;
	}
	
	@Override
	public boolean allowSequentialGroups()
	{
		return false;
	}
	
	@Override
	protected void setSeparateChartPerGroup(boolean value)
	{
		separateChartPerGroup = false;
	}
	
	@Override
	public boolean isRequireGroups()
	{
		return true;	
	}
	
	@Override
	public String getTypeName()
	{
		return "Drift Analysis";
	}

}
