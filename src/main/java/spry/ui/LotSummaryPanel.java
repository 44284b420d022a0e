package spry.ui;

import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.ui.util.ColumnResizer;
import spry.ui.view.AbstractModelView;
import spry.util.SortUtils;

/**
 * The "File Summary" view: one row per lot insertion (file) of the data store, with its lot, program, tester,
 * times and part counts.
 */
public class LotSummaryPanel extends AbstractModelView {

	private JTable table;
	private JScrollPane scrollPane;
	private SummaryModel model;
	private MouseListener mouseListener;

	public LotSummaryPanel() {
		super();
	}

	/** The rows of the view. */
	public static class SummaryModel extends AbstractDataStoreBasedTableModel<LotInsertion> {
		private static final long serialVersionUID = 1L;

		private static final String[] NAMES = { "File", "Lot", "Sublot", "Part Type", "Program", "Tester",
				"Start Time", "Finish Time", "Parts Tested", "Good Parts", "Failed Parts", "Yield %", "Tests" };
		private static final Class<?>[] TYPES = { File.class, String.class, String.class, String.class, String.class,
				String.class, Date.class, Date.class, Integer.class, Integer.class, Integer.class, Double.class,
				Integer.class };

		private List<LotInsertion> insertions = Collections.emptyList();

		public SummaryModel() {
			makeColumnLists();
		}

		@Override
		protected void makeColumnLists() {
			columnNames = NAMES;
			columnTypes = TYPES;
			List<LotInsertion> list = dataStore == null ? null : dataStore.getLotInsertions();
			insertions = list == null ? Collections.<LotInsertion>emptyList() : new ArrayList<LotInsertion>(list);
		}

		@Override
		public int getRowCount() {
			return insertions.size();
		}

		@Override
		public LotInsertion getRowUnit(int row) {
			return insertions.get(row);
		}

		@Override
		protected Object getValue(int row, int col) {
			LotInsertion li = insertions.get(row);
			switch (col) {
			case 0:
				DataFile df = li.getSourceFile();
				return df == null ? null : df.getSourceFile();
			case 1:
				return li.getLot() == null ? null : li.getLot().getLotid();
			case 2:
				return li.getSubLotLabel();
			case 3:
				return li.getPartType();
			case 4:
				return li.getProgram() == null ? null : li.getProgram().getName();
			case 5:
				return li.getTesterNode() == null ? null : li.getTesterNode().toString();
			case 6:
				return li.getStartTime();
			case 7:
				return li.getFinishTime();
			case 8:
				return li.getPartResultCount();
			case 9:
				return li.getGoodPartCount();
			case 10:
				return li.getFailedPartCount();
			case 11:
				Integer good = li.getGoodPartCount();
				int tested = li.getPartResultCount();
				return good == null || tested == 0 ? null : 100.0 * good / tested;
			case 12:
				return li.getTestCount();
			default:
				return null;
			}
		}

		@Override
		protected void setValue(Object newValue, int row, int col) {
			// the summary is not edited
		}
	}

	@Override
	public void createView() {
		table = new JTable();
		scrollPane = new JScrollPane(table);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		if (mouseListener != null) {
			table.addMouseListener(mouseListener);
			scrollPane.addMouseListener(mouseListener);
		}
		setView(scrollPane);
		setPrintableView(table);
		table.putClientProperty("TabbedPane", getContainingTabbedPane());
		if (model != null) {
			showModel();
		}
	}

	@Override
	public void recreateModel(DataStore dataStore) throws IllegalAccessException, InstantiationException {
		model = new SummaryModel();
		if (dataStore instanceof RecordBasedDataStore) {
			model.setDataStore((RecordBasedDataStore) dataStore);
		}
		if (table != null) {
			showModel();
		}
	}

	private void showModel() {
		table.setModel(model);
		SortUtils.setTableModelSorter(table, model);
		ColumnResizer.adjustColumnPreferredWidths(table);
	}

	@Override
	public TableModel getModel() {
		return model;
	}

	@Override
	public Collection<TableModel> getAllModels() {
		return model == null ? Collections.<TableModel>emptyList() : Collections.<TableModel>singletonList(model);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		mouseListener = listener;
		if (table != null) {
			table.addMouseListener(listener);
		}
		if (scrollPane != null) {
			scrollPane.addMouseListener(listener);
		}
	}

	@Override
	public void setContainingTabbedPane(javax.swing.JTabbedPane value) {
		super.setContainingTabbedPane(value);
		if (table != null) {
			table.putClientProperty("TabbedPane", value);
		}
	}

	@Override
	public int getRowCount() {
		return table == null ? 0 : table.getRowCount();
	}

	@Override
	public double getTotalColumnWidth() {
		return table == null ? 0 : table.getColumnModel().getTotalColumnWidth();
	}

	@Override
	public double getRowHeight() {
		return table == null ? 0 : table.getRowHeight();
	}

	@Override
	public double getRowMargin() {
		return table == null ? 0 : table.getRowMargin();
	}

	@Override
	public double getHeaderHeight() {
		return table == null ? 0 : table.getTableHeader().getHeight();
	}

	@Override
	public JTableHeader getTableHeader() {
		return table == null ? null : table.getTableHeader();
	}

	@Override
	public void close() {
		mouseListener = null;
		model = null;
		table = null;
		scrollPane = null;
	}
}
