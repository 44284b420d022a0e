package spry.ui.pro.chart;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.JComponent;

import spry.model.DataStore;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.ui.QuickEditApp;
import spry.util.GroupingOptions;

public interface DataStoreChart
{
	/**
	 * @return list of ChartOutput objects containing the plots this object calculates.  These
	 * objects can be used to export these plots.  There will be a one-to-one relationship between
	 * the return value of this method and the list of Components returned after draw() is called 
	 */
	public List<ChartOutput> getCharts();
	
	/**
	 * @param ds return list of JComponents containing all the GUI elements necessary to display the 
	 * results of this plot.
	 */
	public List<JComponent> draw(DataStore ds);
	
	/**
	 * @return true if one or more tests must be chosen before the plot can be drawn.
	 */
	public boolean needsTests();
	
	
	/**
	 * @return true if it makes sense to plot bin groups for this type of plot
	 */
	public boolean allowsGroups();
	
	/*
	 * @return true if it makes sense to sort bin groups by voltage, temp or timing param
	 */
	public boolean allowsGroupSortParam();

	/*
	 * 
	 * @return true if the plot might be drawn with limits
	 */
	public boolean drawsLimits();
	
	/*
	 * @return true if the plot can have lines fit to its data
	 */
	public boolean allowsLineFitting();
	
	
	/**
	 * @return true if it makes sense to allow grouping by test - should be a box on the 
	 * main panel (per test result sets
	 */
	public boolean allowsGroupByTest();
	
	/**
	 * @return true if there are two results (P/F) for every test - allows 
	 * selection of either level group by test
	 */
	public boolean allowsGroupByTestPF();
	
	
	/**
	 * @return true if pareto charts should be drawn either with bins lumped together (false)
	 * or ranged (true)
	 */
	public boolean allowsRangedBins();
	
	/**
	 * @return true if sequential groups option should be active (assumes that groups has been
	 * called true
	 */
	public boolean allowSequentialGroups();
	
	
	/**
	 * @return true if you are allowed to draw a separate chart for each group value
	 */
	public default boolean allowSeparatePlotPerGroup()
	{
		return true;
	}
	
	
	/**
	 * @return true if you are allowing the user to pick sigma coeffs for limit lines
	 */
	public default boolean allowSigmaChoices()
	{
		return false;
	}
	
	
	public default boolean allowsLimits()
	{
		return false;
	}
	
	/**
	 * @return true if this chart produces a widget which can draw a stats table
	 */
	public default boolean allowsDrawStats()
	{
		return false;
	}
	
	
	public default void setGroups(List<GroupingOptions> groups)
	{
		return;
	}
	
	
	public void setDataStore(DataStore ds);
		
	/**
	 * @return encapsulation of currently opened data store
	 */
	public DataStore getDataStore();
	
	/**
	 * @return name to show on top of dialogs
	 */
	public String getTitle();
	
	/**
	 * @return desired size of frame
	 */
	public ChartHelper.ChartSize getChartSize();
	
	/**
	 * @return true if only the first chart returned by getCharts() should be shown by itself
	 */
	public boolean isShowOnePlotAtATime();
	
	/**
	 * @return for dialogs which label the x axis with the group values, are
	 * the group values added to the x tick labels
	 */
	public boolean isLabelGroups();
	
	
	/**
	 * @return true if groups must be chosen before the chart can be drawn
	 */
	public boolean isRequireGroups();
	
	
	/**
	 * @return return an array of default default groups, which will be summed to make those 
	 * groups appear initially in the GroupResultsDialog
	 */
	public String[] getDefaultGroups();
	
	
	/**
	 * @return return a name to use in classes extending this one used to make the name of the default
	 * name of the class
	 */
	public String getTypeName();
	
	
	
	
	/***
	 * Classes which implement DataStoreChart should implement this method to 
	 * add any tests for which the user has selected to filter to the excludedParts
	 * set before plotting anything, just in case the user does not click apply 
	 * after closing a test filter dialog, the alt behavior is to populate the 
	 * excluded parts set from the view instead of from here.
	 */
	public void setExcludedParts(Set<PartInsertion> value);
	
	/**
	 * @return list of parts which should be excluded as outliers from various calculations
	 */
	public Set<PartInsertion> getExcludedParts();
	
	
	
	public default void updateExcludedPartsFromFilter()
	{
	    Predicate<PartInsertion> excludedPartFilter = (PartInsertion pi)-> {return (getExcludedParts() != null && getExcludedParts().contains(pi));};
	    
	    Predicate<PartInsertion> viewFilter = null;
	    
        boolean setFilter = false;
        
        
        // Use the current view's part filter when available, otherwise fall back to the
        // filter built from the options.
        try 
        {
            if (QuickEditApp.getInstance().getCurrentView() != null)
            {
                viewFilter = QuickEditApp.getInstance().getCurrentView().getPartFilter();
                setFilter = true;
            }
        }
        catch (NoClassDefFoundError e) // QuickEditApp not on the class path
        {
            
        }
        
        if (!setFilter)
        {
            viewFilter = PartFilter.getPartFilterFromOptions();
        }
	    
	    Predicate<PartInsertion> finalViewFilter = viewFilter;
	    
        
        if (getDataStore().getPartResultHolder() != null)
        {
            setExcludedParts(StreamSupport.stream(getDataStore().getPartResultHolder().getParts().spliterator(), 
                    false).filter(p -> 
                     (finalViewFilter != null && !finalViewFilter.test(p)) || (excludedPartFilter != null && excludedPartFilter.test(p)))
                                                            .collect(Collectors.toSet()));
        }
	}
}
