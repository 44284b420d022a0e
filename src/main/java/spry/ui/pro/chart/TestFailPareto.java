/*
 * Builds Pareto chart data from test failure counts, with one dataset per collection of test
 * summaries. The summaries come either from a data store, through setDataStore, or from a table
 * model. A multi-file store with the "Generate Separate Pareto Per File" option set gives one
 * collection and one label per inner store; every other case gives a single collection.
 * makeDatasets then filters and sorts each collection into its own dataset, so summaries must be
 * filled before it runs.
 */
package spry.ui.pro.chart;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.MultiFileDataStore;
import spry.model.tables.StatSummaryTableModel;
import spry.util.NewOptionsManager;

/**
 * Makes a Pareto for the Test fail data
 */
public class TestFailPareto extends Pareto<BasicSummary<?>>
	{
	private DataStore ds;
	/**
	 * Starts empty, so makeDatasets adds no datasets if no data was ever loaded.
	 */
	List<Collection<BasicSummary<?>>> summaries = ImmutableList.of();

	public TestFailPareto(DataStore ds)
		{
		setDataStore(ds);
		}

	@Override
	public DataStore getDataStore()
		{
		return ds;
		}

	@Override
	public void setDataStore(DataStore newDs)
		{
		// A null store, result holder or summary list returns early and keeps the previous store
		// and summaries.
		if ((newDs == null)
			  || (newDs.getPartResultHolder() == null)
			  || (newDs.getPartResultHolder().getBasicSummaryList() == null))
			{
			return;
			}
		this.ds = newDs;
		Collection dsSummaries;
		if (NewOptionsManager.getInstance().optionIsTrue("Generate Separate Pareto Per File")
			&& newDs instanceof MultiFileDataStore)
			{
			MultiFileDataStore mds = (MultiFileDataStore) newDs;
			// Collections and labels are appended in the same order, so the i-th label names the
			// i-th collection.
			summaries = Lists.newArrayList();
			if (mds.getDataStores() != null)
				{
				for (DataStore ids : mds.getDataStores())
					{
					dsSummaries = ids.getPartResultHolder()
						.getBasicSummaryList().getCombinedSummaries().values();
					summaries.add(dsSummaries);
					labels.add(ChartHelper.makeLabel(ids, true));
					}
				}
			}
		else
			{
			dsSummaries = newDs.getPartResultHolder().getBasicSummaryList()
				.getCombinedSummaries().values();
			summaries = ImmutableList.of(dsSummaries);
			labels.add(ChartHelper.makeLabel(newDs, false));
			}
		}

	public TestFailPareto(StatSummaryTableModel tm, String label)
		{
		if (tm == null)
			{
			return;
			}
		Logger.getLogger("spry.ui.");

		Collection<BasicSummary<?>> tableSummaries = tm.getSummaries();
		// Rebuilds a summary list from the table rows so that getCombinedSummaries yields a single
		// collection, as the store path does.
		BasicSummaryList list = new BasicSummaryList<>();
		for (BasicSummary<?> bs : tableSummaries)
			{
			list.addValue(bs.getTest(), null, bs);
			}

		Collection combinedSummaries = list.getCombinedSummaries().values();

		summaries = ImmutableList.of(combinedSummaries);
		labels.add(label);
		}

	@Override
	protected void makeDatasets()
		{
		final Comparator<BasicSummary<?>> failCompare = new Comparator<BasicSummary<?>>()
		{
		@Override
		public int compare(BasicSummary<?> one, BasicSummary<?> two)
			{
			// Orders by failures, highest first: a summary with 7 failures compared with one with
			// 3 gives 3 - 7 = -4, so the 7 sorts first.
			return two.getFailures() - one.getFailures();
			}
		};
		Logger.getLogger("spry.ui");
		final Predicate<BasicSummary<?>> toUse = new Predicate<BasicSummary<?>>()
		{
		@Override
		public boolean equals(Object other)
			{
			if (other == this)
				{
				return true;
				}
			return false;
			}

		@Override
		public boolean apply(BasicSummary<?> summary)
			{
			// Null summaries and summaries with zero failures are kept out of the chart.
			if ((summary == null)
				  || (summary.getFailures() <= 0))
				{
				return false;
				}
			return true;
			}
		};
		for (Collection<BasicSummary<?>> sum : summaries)
			{
			datasets.add(makeDs(sum, toUse, failCompare, "Test Failure Fraction", "Cumulative Test Failures"));
			}
		}

	@Override
	protected long getValue(BasicSummary<?> item)
		{
		// Uses the same failure count that the filter and comparator use.
		return item.getFailures();
		}

	@Override
	protected String getSummaryName(Object item)
		{
		return item.toString();
		}

	@Override
	protected String getCategoryAxisLabel()
		{
		return "Test";
		}

	@Override
	protected String getValueAxisLabel()
		{
		return "Number of Test Failures";
		}

	@Override
	protected String getSubtitle()
		{
		return "Test Fail Pareto";
		}

	/**
	 * This chart needs no test selection and does not offer grouping by test.
	 */
	@Override
	public boolean needsTests()
		{
		return false;
		}

	@Override
	public boolean allowsGroupByTest()
		{
		return false;
		}

	@Override
	public String getTypeName()
		{
		return "Test Fail Pareto";
		}
	}
