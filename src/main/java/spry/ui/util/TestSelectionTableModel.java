/*
 * Supplies a read-only table model of tests: number, name and 1-based order, plus fraction failed,
 * number failed and Cpk when summary data exists. One constructor reads summaries and tests from a
 * DataStore; the other takes tests from a StatSummaryTableModel and keeps its summaries in a map.
 * Both go through initTestList, which can keep only parametric tests, sorts the list, and drops
 * tests whose summary fails the current view's test filter. getValueAt looks up the store's
 * summaries first and falls back to the map. The listener methods keep nothing, so the table is
 * never told of changes.
 */
package spry.ui.util;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartResultHolder;
import spry.model.tables.StatSummaryTableModel;
import spry.model.test.ParametricTest;
import spry.ui.QuickEditApp;
import spry.util.SortUtils;

public class TestSelectionTableModel implements TableModel {

	boolean parametricOnly = false;

	private BasicSummaryList summaries = null;
	/**
	 * Filled only by the second constructor; getValueAt consults it only when the summary list
	 * gives nothing for a test.
	 */
	private Map<Test, BasicSummary> altSummaryMap = null;

	private DataStore ds = null;

	/**
	 * Not null once initTestList has run; it stays null only when the first constructor gets a
	 * null store, and getRowCount allows for that.
	 */
	private List<Test> values = null;

	private List<Test> previousSelections = null;

	public TestSelectionTableModel(DataStore ds, boolean parametricOnly) {

		// A null store leaves no tests and no summaries: zero rows and three columns.
		if (ds == null) return;

		this.ds = ds;

		PartResultHolder resultHolder = ds.getPartResultHolder();

		if (resultHolder != null) {
			summaries = resultHolder.getBasicSummaryList();
		}

		this.parametricOnly = parametricOnly;

		if (ds.getTestHolder() != null && ds.getTestHolder().getTestList() != null) {

			initTestList(ds.getTestHolder().getTestList().getTests());
		}
	}

	public TestSelectionTableModel(StatSummaryTableModel statModel, boolean parametricOnly) {


		this.parametricOnly = parametricOnly;

		// The tests are copied first, so sorting in initTestList does not reorder the stat model's
		// own list.
		initTestList(new ArrayList<>(statModel.getTests()));

		altSummaryMap = Maps.newHashMap();

		for (BasicSummary bs : statModel.getSummaries()) {
	        altSummaryMap.put(bs.getSummaryKey(), bs);
		}
	}

	public List<Test> getPreviousSelections() {
		return previousSelections;
	}

	public void setPreviousSelections(List<Test> value) {
		previousSelections = value;
	}

	private void initTestList(List<Test> testList) {

		Predicate<BasicSummary<?>> testFilter = null;

		// Catching NoClassDefFoundError lets the model work where QuickEditApp cannot be loaded;
		// the filter then stays null.
		try {

			testFilter = QuickEditApp.getInstance() != null && QuickEditApp.getInstance().getCurrentView() != null ?
					QuickEditApp.getInstance().getCurrentView().getTestFilter() : null;

			} catch (NoClassDefFoundError err) {
				// QuickEditApp may be unavailable; continue without a filter
			}

		Predicate<BasicSummary<?>> finalTF = testFilter;

		// Unless only parametric tests are kept, the list is sorted in place, so the caller's list
		// is reordered too.
		values = testList;

		if (values != null) {

			if (parametricOnly) {
				values = Lists.newArrayList(Iterables.filter(values, ParametricTest.class));
			}

			Collections.sort(values, SortUtils.getTestSorter());
		}

		// A null list becomes empty, so getRowCount and getValueAt need no null check on rows.
		if (values == null) {
			values = Lists.newArrayList();
		} else if (testFilter != null) {

			// A test is dropped only when a complete summary exists and the filter rejects it;
			// with no summary list or no summary for the test, it is kept.
			values = values.stream()

					.filter(t -> {
						if (summaries == null) {
							return true;
						}

						BasicSummary<?> bs = summaries.getCompleteSummary(t);
						
						if (bs != null) {
							return finalTF.test(bs);
						} else {
							return true; // if you don't know, show it
						}

				}).collect(Collectors.toList());
		}
	}

	public List<Test> getTests() {
		return values;
	}

	@Override
	public int getColumnCount() {
		// Summary columns 3 to 5 are counted only when some source of summaries exists.
		return (summaries != null || altSummaryMap != null) ? 6 : 3;
	}

	@Override
	public String getColumnName(int columnIndex) {

		switch (columnIndex) {

		case 0:

			return "Test Number";

		case 1:

			return "Test Name";

		case 2:

			return "Test Order";

		case 3:

			return "Pct Failed";

		case 4:

			return "Num Failed";

		case 5:

			return "Cpk";

		default:
		}

		return null;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {

		switch (columnIndex) {

		case 0:
		case 1:
		case 3:

			return String.class;

		case 2:

			return Float.class;

		case 4:

			return Double.class;

		default:
		}

		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		Test test = values.get(rowIndex);

		if (test != null) {

			if (columnIndex == 0) {
				return test.getNumber();
			} else if (columnIndex == 1) {
				return test.getName();
			} else if (columnIndex == 2) {
				// Converts the zero-based index to a 1-based display order: index 0 shows as 1.
				return test.getIndex()+1;
			}

			BasicSummary bs = null;

			if (summaries != null) {

				bs = summaries.getCompleteSummary(test);

				if (bs != null) {
					// if Cpk is missing, try calculating it
					if (bs.getCpk() == null) {

						double mean = bs.getMean();
						// recalculate the capabilities from the mean, unless it is NaN
						if (!Double.isNaN(mean)) {
							bs.makeCapabilities(mean);
						}
					}
				} else {
					// With no complete summary, a full summary is requested from the store for
					// this test instead.
					bs = summaries.getFullySummarized(ds, test);
				}

			}

			if (bs == null && altSummaryMap != null) {
				bs = altSummaryMap.get(test);
			}

			if (bs == null) {
				return null;
			}

			switch (columnIndex) {
			case 3:
				return bs.getFractionFailed();
			case 4:
				return bs.getNumFailed();
			case 5:
				// A NaN or infinite Cpk is returned as null, so the cell is left blank.
				return (bs.getCpk() != null && !bs.getCpk().isNaN() && !bs.getCpk().isInfinite()) ? bs.getCpk() : null;
			default:
			}
		}

		return null;
	}

	@Override
	public int getRowCount() {

		return values != null ? values.size() : 0;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {

		return false;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	/**
	 * Listeners are not kept, so a table using this model gets no change events.
	 */
	@Override
	public void addTableModelListener(TableModelListener l) {
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
	}
}
