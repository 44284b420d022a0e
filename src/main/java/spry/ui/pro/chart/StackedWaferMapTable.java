package spry.ui.pro.chart;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import spry.model.DataStore;
import spry.model.RecordBasedDataStore;
import spry.model.bin.Bin;
import spry.model.tables.WaferMapCsvModel;
import spry.util.Counter;

/**
 * Table of stacked part counts per die location for the selected bins.
 */
public class StackedWaferMapTable extends AbstractTableBasedAnalysis {

	/**
	 * Stored but not used; the caller tells us which bins to use.
	 */
	@SuppressWarnings("unused")
	private boolean stackTogether = true;

	private  StackedWaferMapCsvModel model = null;

	private Set<String> useBins = null;

	public StackedWaferMapTable(final DataStore ds, boolean stackTogether, final List<String> binNumbers) {
		super(ds, null);
		this.stackTogether = stackTogether;
		useBins = new TreeSet<String>(binNumbers);
	}

	@Override
	public void recreateModel(final DataStore ds) {
		model = new StackedWaferMapCsvModel();
		model.setDataStore((RecordBasedDataStore) ds);
		mainModel = model;
	}

	private class StackedWaferMapCsvModel extends WaferMapCsvModel {

		private Table<Short, Short, Counter> locationCounter = TreeBasedTable.create();

		/**
		 * Counts the part at its location if its bin is selected, or if it is
		 * passing when no bins are selected.
		 */
		@SuppressWarnings("unused")
		protected void storePart(final short x, final short y, final Bin bin) {
			if (useBins != null && !useBins.contains(bin.getNumber().toString())) {
				return;
			}

			if (useBins == null) {
				if (!bin.isPassing()) {
					return;
				}
			} else if (!useBins.contains(bin.getNumber().toString())) {
				return;
			}

			Counter c = locationCounter.get(x, y);
			if (c == null) {
				c = new Counter();
				locationCounter.put(x, y, c);
			}
			c.increment();
		}

		@Override
		protected void makeColumnLists() {
			super.makeColumnLists();
		}

		protected Integer getValue(final short x, final short y) {

			Counter c = locationCounter.get(x, y);
			if (c == null) {
				return null;
			}
			return (int) c.getCount();
		}
	}

	@Override
	public String getTypeName() {
		return "Stacked Wafer Map Table";
	}
}
