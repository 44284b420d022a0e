package spry.ui.pro.chart;

import com.google.common.collect.Lists;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartResultHolder;
import spry.model.tables.StatSummaryTableModel;
import spry.output.CsvOutput;
import spry.ui.util.TestSelectionTableModel;

/**
 * Table of the statistics of the chosen tests (one row per test, and per file when there are
 * several), formatted as the Statistics view is.
 */
public class TestStatisticsTable extends AbstractTableBasedAnalysis implements TestBasedChart {

	public TestStatisticsTable(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	public void recreateModel(DataStore ds) {
		mainModel = null;
		allModels = null;
		if (!(ds instanceof RecordBasedDataStore)) {
			return;
		}
		StatSummaryTableModel model = new StatSummaryTableModel();
		model.setDataStore((RecordBasedDataStore) ds);
		model.updateAllStats(getTests());
		mainModel = model;
	}

	/** @return the table drawn for the data store, which saves as CSV too */
	@Override
	public List<ChartOutput> getCharts() {
		List<ChartOutput> charts = Lists.newArrayList();
		List<JComponent> panels = draw(getDataStore());
		if (mainModel == null) {
			return charts;
		}
		TableModel model = getTestRows((StatSummaryTableModel) mainModel);
		charts.add(ChartOutput.getNonChartOutput(panels.get(0), os -> {
			CsvOutput csv = new CsvOutput();
			csv.setOutputStream(os);
			try {
				csv.outputTabularData(model);
			} catch (IOException io) {
				io.printStackTrace();
			}
		}));
		return charts;
	}

	private boolean isTestRow(StatSummaryTableModel model, int row) {
		if (getTests() == null || getTests().isEmpty()) {
			return true;
		}
		BasicSummary<?> bs = model.getRowUnit(row);
		return bs != null && getTests().contains(bs.getTest());
	}

	/** @return the rows of the chosen tests */
	private TableModel getTestRows(StatSummaryTableModel model) {
		List<Integer> rows = Lists.newArrayList();
		for (int row = 0; row < model.getRowCount(); row++) {
			if (isTestRow(model, row)) {
				rows.add(row);
			}
		}
		return new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return rows.size();
			}

			@Override
			public int getColumnCount() {
				return model.getColumnCount();
			}

			@Override
			public String getColumnName(int column) {
				return model.getColumnName(column);
			}

			@Override
			public Class<?> getColumnClass(int column) {
				return model.getColumnClass(column);
			}

			@Override
			public Object getValueAt(int row, int column) {
				return model.getValueAt(rows.get(row), column);
			}
		};
	}

	@Override
	protected void formatTable(JTable table) {
		super.formatTable(table);
		if (!(table.getModel() instanceof StatSummaryTableModel)) {
			return;
		}
		StatSummaryTableModel model = (StatSummaryTableModel) table.getModel();
		if (getTests() != null && !getTests().isEmpty()) {
			TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
			sorter.setRowFilter(new RowFilter<TableModel, Integer>() {
				@Override
				public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
					return isTestRow(model, entry.getIdentifier());
				}
			});
			table.setRowSorter(sorter);
		}
		StatsPanel.formatStatsTable(table);
	}

	@Override
	public boolean needsTests() {
		return true;
	}

	@Override
	public String getTitle() {
		return getTypeName() + (getDataStore() == null ? "" : " - " + getDataStore());
	}

	@Override
	public String getTypeName() {
		return "Test Stats Table";
	}

	@Override
	public void getTestsFromUser(TestSelectionTableModel model, BasicSummaryList<?> basicSummaryList,
			Collection<String> groupPartitionFiles, PartResultHolder partResultHolder,
			Consumer<ChartDefinitionDialog> dialogConsumer) {
		ChartDefinitionDialog dialog = new ChartDefinitionDialog(this, model, partResultHolder);
		if (dialog.showDialog() && dialogConsumer != null) {
			dialogConsumer.accept(dialog);
		}
	}

	@Override
	public void setValuesFromDialog(ChartDefinitionDialog dialog) {
		setTests(dialog.getSelectedValues());
	}

	@Override
	public void finishTest(Test test, long finishedTestCount, long expectedTestCount) {
		// the table is made in one step
	}

	@Override
	public void setPropertyListener(PropertyChangeListener propertyListener) {
		// no progress to report
	}

	@Override
	public boolean allowNonParametricTests() {
		return true;
	}
}
