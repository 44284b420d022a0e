/*
 * A Swing view that shows one TableModel in a JTable inside a scroll pane with a row-number
 * header, sortable columns and clipboard actions. createView builds the table and pane, and
 * setModel or recreateModel then installs a model, syncs its row unit class with modelRecordClass,
 * fires structure and data changes, and rebuilds column widths and the row sorter. The mouse
 * listener and the "TabbedPane" client property are held so they reach the table whether they are
 * set before or after createView. close drops the references to the table, pane and model.
 */
package spry.ui.view;

import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.DataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.test.TestResult;
import spry.ui.TableTransferHandler;
import spry.ui.pro.chart.StatsPanel;
import spry.ui.util.ColumnResizer;
import spry.ui.util.RowNumberTable;
import spry.util.SortUtils;

public class TableModelView extends AbstractModelView
{
	public static final String FACTORY = "TableViews";

	protected JTable table;
	protected JScrollPane tableScrollPane;
	protected TableModel model;
	private MouseListener mouseListener;
	/**
	 * Row unit class given to each AbstractDataStoreBasedTableModel this view receives; null until
	 * setModelRecordClass is called.
	 */
	private Class<?> modelRecordClass = null;
	/**
	 * When false, recreateSorter skips the column width adjustment.
	 */
	private boolean allowColumnFormat = true;
	private JTable rowTable;

	public TableModelView()
	{
	}

	public JTable getTable()
	{
		return table;
	}

	@Override
	public TableModel getModel()
	{
		return model;
	}

	@Override
	public Collection<TableModel> getAllModels()
	{
		// A one-element list; while model is null it holds a single null.
		return Arrays.asList(model);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void recreateModel(DataStore dataStore) throws IllegalAccessException, InstantiationException
	{

		// Built through the no-arg constructor of getModelClass(); a class that is not an
		// AbstractDataStoreBasedTableModel fails here with ClassCastException.
		AbstractDataStoreBasedTableModel typedModel = (AbstractDataStoreBasedTableModel) getModelClass().newInstance();
		if (typedModel instanceof AbstractDataStoreBasedTableModel)
		{
			typedModel.setRowUnitClass(modelRecordClass);
		}
		// Only a RecordBasedDataStore is attached; any other store leaves the new model without
		// data.
		if (dataStore instanceof RecordBasedDataStore)
		{
			typedModel.setDataStore((RecordBasedDataStore) dataStore);
		}
		setModel(typedModel);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setModel(TableModel tm)
	{
		model = tm;

		if (model instanceof AbstractDataStoreBasedTableModel)
		{
			AbstractDataStoreBasedTableModel m = (AbstractDataStoreBasedTableModel) model;
			// Resets the model's row unit class when it is unset or differs, so the model matches
			// this view's modelRecordClass.
			if (m.getRowUnitClass() == null || !m.getRowUnitClass().equals(modelRecordClass))
			{
				m.setRowUnitClass(modelRecordClass);
			}
		}
		if (tm instanceof StatSummaryTableModel)
		{
			StatSummaryTableModel stm = (StatSummaryTableModel) tm;
			// Stats are refreshed even when no table exists yet.
			stm.updateAllStats(null);
		}
		// Before createView only the field changes; the JTable made there starts without this
		// model, so setModel must run again afterwards for it to show.
		if (table != null)
		{
			table.setModel(model);

			if (model instanceof AbstractTableModel)
			{
				AbstractTableModel atm = (AbstractTableModel) model;
				// The structure change makes the JTable rebuild its columns from the model before
				// the data change repaints rows.
				atm.fireTableStructureChanged();
				atm.fireTableDataChanged();
			}

			// TODO: generalize the formatting to be for any table that is formatted (and easy to
			// identify)
			if (tm instanceof StatSummaryTableModel)
			{
				// Applied after the structure change, because that change rebuilds the columns.
				StatsPanel.formatStatsTable(table);
			}

			// Runs last so column widths and the sorter see the final columns.
			recreateSorter(model);

		}
	}

	protected TableRowSorter<TableModel> recreateSorter(TableModel model)
	{
		// Also reassigns the model field, so a direct call with another model switches the view's
		// model without calling table.setModel.
		this.model = model;
		// A fresh empty map per call, so measured widths never carry over from a previous model.
		TreeMap<Integer, Integer> maxWidths = new TreeMap<Integer, Integer>();
		if (allowColumnFormat)
		{
			ColumnResizer.adjustColumnPreferredWidths(table, maxWidths);
		}
		TableRowSorter<TableModel> sorter = SortUtils.setTableModelSorter(table, model);
		return sorter;
	}

	public void setAllowColumnFormat(boolean value)
	{
		allowColumnFormat = value;
	}

	@Override
	public String toString()
	{
		return getName().replaceAll(" ", "_");
	}

	@Override
	public void setIdentifier(String value)
	{
		setName(value);
	}

	@Override
	public String getIdentifier()
	{
		return getName();
	}

	/**
	 * Puts a table into a scroll pane ready for display.
	 * 
	 * @param table - table to be displayed
	 * @return a scroll pane with the table as its viewport
	 */
	public JScrollPane createTablePane(JTable table)
	{
		tableScrollPane = new JScrollPane();
		tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// Auto-resize is off so columns keep their preferred widths and the always-shown
		// horizontal scrollbar can scroll them.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setCellSelectionEnabled(true);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(true);

		// add sorter to table via reflection
		try
		{
			// Loaded by name; if the class is missing or cannot be built, the exception is
			// swallowed and the header gets no listener.
			Class<?> tmClass = Class.forName("spry.ui.TableModelSortListener");
			table.getTableHeader().addMouseListener((MouseListener) tmClass.newInstance());
		}
		catch (Exception e)
		{
			// sorting listener is optional
		}
		// mouseListener is null until addMouseListener is called, and AWT ignores a null listener.
		table.addMouseListener(mouseListener);
		tableScrollPane.setViewportView(table);
		tableScrollPane.addMouseListener(mouseListener);
		rowTable = new RowNumberTable(table);
		tableScrollPane.setRowHeaderView(rowTable);
		tableScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, rowTable.getTableHeader());

		ActionMap map = table.getActionMap();

		// Cut, copy and paste are registered under their action names so keyboard bindings reach
		// the TableTransferHandler installed below.
		map.put(TransferHandler.getCutAction().getValue(Action.NAME), TransferHandler.getCutAction());

		map.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());

		map.put(TransferHandler.getPasteAction().getValue(Action.NAME), TransferHandler.getPasteAction());
		TableTransferHandler tth = new TableTransferHandler();
		table.setTransferHandler(tth);
		table.putClientProperty("TabbedPane", getContainingTabbedPane());

		// TestResult cells are drawn by the plain default renderer.
		table.setDefaultRenderer(TestResult.class, new DefaultTableCellRenderer());

		setPrintableView(table);
		return tableScrollPane;
	}

	@Override
	public void createView()
	{
		table = new JTable();
		JScrollPane scrollPane = createTablePane(table);
		setView(scrollPane);
		table.setShowGrid(true);
		if (getContainingTabbedPane() != null)
		{
			table.putClientProperty("TabbedPane", getContainingTabbedPane());
			scrollPane.putClientProperty("TabbedPane", getContainingTabbedPane());
		}

		// TODO: generalize the formatting for any table that may have alternate formatting
		if (getIdentifier().equals("Statistics "))
		{
			// Matches only the identifier "Statistics " with its trailing space.
			StatsPanel.formatStatsTable(table);
		}
	}

	@Override
	public void addMouseListener(MouseListener ml)
	{
		if (table != null)
		{
			table.addMouseListener(ml);
		}
		if (tableScrollPane != null)
		{
			tableScrollPane.addMouseListener(ml);
		}
		// Kept so createTablePane can attach it to a table built later; only the most recent
		// listener is stored.
		mouseListener = ml;
	}

	@Override
	public int getRowCount()
	{
		if (table != null)
		{
			// Counts view rows, after any sorter filtering.
			return table.getRowCount();
		}
		// Zero before createView or after close, as in the other size getters.
		return 0;
	}

	@Override
	public double getTotalColumnWidth()
	{
		if (table != null)
		{
			return table.getColumnModel().getTotalColumnWidth();
		}
		return 0;
	}

	@Override
	public double getRowHeight()
	{
		if (table != null)
		{
			return table.getRowHeight();
		}
		return 0;
	}

	@Override
	public double getRowMargin()
	{
		if (table != null)
		{
			return table.getRowMargin();
		}
		return 0;
	}

	@Override
	public double getHeaderHeight()
	{
		if (table != null)
		{
			return table.getTableHeader().getHeight();
		}
		return 0;
	}

	@Override
	public JTableHeader getTableHeader()
	{
		if (table != null)
		{
			return table.getTableHeader();
		}
		return null;
	}

	public void setModelRecordClass(Class<?> newValue)
	{
		modelRecordClass = newValue;
	}
	public Class<?> getModelRecordClass()
	{
		return modelRecordClass;
	}

	@Override
	public void setContainingTabbedPane(JTabbedPane value)
	{
		super.setContainingTabbedPane(value);
		if (table != null)
		{
			table.putClientProperty("TabbedPane", value);
		}
	}

	@Override
	public void close()
	{
		// After close, the size getters return 0 or null and setModel only stores the model.
		mouseListener = null;
		model = null;
		rowTable = null;
		table = null;
		tableScrollPane = null;
	}

	@Override
	public void clear()
	{
		// Models of other types are left unchanged.
		if (model != null && model instanceof AbstractDataStoreBasedTableModel)
		{
			((AbstractDataStoreBasedTableModel<?>) model).clear();
		}
	}
}
