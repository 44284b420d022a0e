/*
 * Implements DataStoreChart with inert answers: each getter returns null or false and both setters
 * discard their argument, so nothing set on it can be read back.
 */
package spry.ui.pro.chart;

import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.part.PartInsertion;

// This class serves as a null object holder for situations where we need a 
// CustomWaferMap before the user has selected a bin_list to use to create
// the custom map.
//
public class CustomWaferMapProxy implements DataStoreChart
{

	
	/**
	 * Returns null rather than an empty list, so callers that iterate the result must check for
	 * null first.
	 */
	public List<ChartOutput> getCharts()
	{
		return null;
	}
	
	
	/**
	 * Draws nothing; the data store is ignored and null comes back instead of any components.
	 */
	public List<JComponent> draw(DataStore ds)
	{
		return null;
	}
	
	
	public boolean needsTests()
	{
		return false;
	}

	
	public boolean allowsGroups()
	{
		return false;
	}

	
	public boolean allowsGroupSortParam()
	{
		return false;
	}
	
	public boolean drawsLimits()
	{
		return false;
	}
	
	public boolean allowsLineFitting()
	{
		return false;
	}
	
	public boolean allowsGroupByTest()
	{
		return false;
	}
	
	public boolean allowsGroupByTestPF()
	{
		return false;
	}
	
	public boolean allowsRangedBins()
	{
		return false;
	}
	
	public boolean allowSequentialGroups()
	{
		return false;
	}
	
	/**
	 * The store is dropped, so getDataStore keeps returning null after this call.
	 */
	public void setDataStore(DataStore ds)
	{
		return;
	}
	
	public String getTitle()
	{
		return null;
	}
	
	public ChartHelper.ChartSize getChartSize()
	{
		return null;
	}
	
	public boolean isShowOnePlotAtATime()
	{
		return false;
	}
	
	public boolean isLabelGroups()
	{
		return false;
	}

	public boolean isRequireGroups()
	{
		return false;
	}

	public String[] getDefaultGroups ()
	{
		return null;
	}

	public String getTypeName()
	{
		return null;
	}

	public DataStore getDataStore()
	{
		return null;
	}

	/**
	 * Exclusions are not kept; getExcludedParts still returns null afterwards.
	 */
	public void setExcludedParts(Set<PartInsertion> value)
	{		
		return;			
	}

	public Set<PartInsertion> getExcludedParts()
	{
		return null;
	}
	
	
	
}
