/*
 * Shows parametric test results as a table in which a part with N measurement sites gives N
 * consecutive rows, one per site index. setDataStore flattens the parts into the parallel arrays
 * parts and testSiteIndex, then makeColumnLists builds eight fixed columns followed by one column
 * per MultipleParametricTest. getValue and setValue treat a column either as a part attribute or,
 * from column 8 on, as a test whose result is read at that row's site index. reorder permutes both
 * arrays together so they stay aligned.
 */
package spry.model.tables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import spry.model.Lot;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.AbstractPartInsertion;
import spry.model.part.PartInsertion;
import spry.model.test.MultipleParametricTest;
import spry.model.test.MultiplePartParametricTestResult;
import spry.model.test.TestList;
import spry.model.test.TestResult;

/**
 * TableModel for Multi-Parameter Test Results
 * inside DataStore.  For each part,
 * each measurement site gets its own row.
 *
 */
@Deprecated
public class MultipleResultTableModel extends AbstractDataStoreBasedTableModel<PartInsertion> {
	private static final long serialVersionUID = 1L;
	/**
	 * Parallel to testSiteIndex: row r shows part parts[r] at measurement site testSiteIndex[r].
	 */
	private PartInsertion[] parts;
	private int[] testSiteIndex;
	/**
	 * Holds null for each fixed column, so a column index maps straight to its test.
	 */
	private ArrayList<Test> columnTest;
	public static final String NAME = "Multiple Parameter Results";

	private static String[] fixedColNames = {"Lotid","SubLotid",
		"Partid","X_Location","Y_Location",
		"Test_Head","Test_Site","ResultIndex" };
	private static Class<?>[] fixedColTypes={Lot.class,String.class,
		String.class,Integer.class,Integer.class,
		Integer.class,Integer.class,Integer.class};

	/**
	 * Constructor which sets DataStore
	 *
	 * @param d
	 */
	public MultipleResultTableModel(RecordBasedDataStore d)
		throws NullDataStoreException {
		super(d);
		this.setDataStore(d);
	}

	public MultipleResultTableModel() {
		dataStore = null;
	}

	/**
	 * Changes to a new DataStore, recreates all necessary cache data
	 *
	 */
	public void setDataStore(RecordBasedDataStore ds) {
		super.setDataStore(ds);
		if (ds != null && ds.getPartResultHolder() != null) {
			// First pass sums the site counts to size the row arrays; parts with 3, 0 and 2 sites
			// give r = 5, and the zero-site part is dropped.
			int r = 0;
			LinkedList<Integer> sl = new LinkedList<Integer>();
			LinkedList<PartInsertion> partsout = new LinkedList<PartInsertion>();
			for (PartInsertion pi : ds.getPartResultHolder().getParts()) {
				if (pi.getMaxMeasurementSites() > 0) {
					r += pi.getMaxMeasurementSites();
					sl.add(pi.getMaxMeasurementSites());
					partsout.add(pi);
				}
			}
			parts = new PartInsertion[r];
			testSiteIndex = new int[r];
			// The second pass reads sl in the same order as partsout, giving the rows (A,0),
			// (A,1), (A,2), (B,0), (B,1).
			r = 0;
			for (PartInsertion p : partsout) {
				if (p == null) {
					continue;
				}
				Integer sites = sl.removeFirst();
				for (int i = 0; i < sites.intValue(); i++) {
					parts[r] = p;
					testSiteIndex[r] = i;
					r++;
				}
			}
		}
		// Runs even when ds is null, in which case only the fixed columns are built.
		makeColumnLists();
	}

	protected Collection<String> getFixedColNames() {
		return Arrays.asList(fixedColNames);
	}

	protected Collection<Class<?>> getFixedColTypes() {
		return Arrays.asList(fixedColTypes);
	}

	@Override
	protected void makeColumnLists() {
		ArrayList<Test> mpt = new ArrayList<Test>();
		if (dataStore != null && dataStore.getTestHolder() != null) {
			TestList t = dataStore.getTestHolder().getTestList();

			for (Test tp : t.getTests()) {
				if (tp instanceof MultipleParametricTest) {
					mpt.add(tp);
				}
			}
		}
		Collection<String> fixed = this.getFixedColNames();
		// Advanced in step with the fixed names, so the two fixed arrays must have the same
		// length.
		Iterator<Class<?>> colweg = this.getFixedColTypes().iterator();
		columnNames = new String[mpt.size() + fixed.size()];
		columnTypes = new Class[columnNames.length];
		columnTest = new ArrayList<Test>();
		int n = 0;
		for (String s : fixed) {
			columnNames[n] = s;
			columnTypes[n] = colweg.next();
			columnTest.add(null);
			n++;
		}
		for (Test i : mpt) {
			columnNames[n] = i.toString();
			columnTest.add(i);
			// Typed String because getValue formats each result as text, or returns "" when there
			// is none.
			columnTypes[n] = String.class;
			n++;
		}
	}

	@Override
	public int getRowCount() {
		if (parts == null) {
			return 0;
		}
		return parts.length;
	}

	public PartInsertion getRowUnit(int row) {
		if (parts == null) {
			return null;
		}
		return parts[row];
	}

	@Override
	protected Object getValue(int row, int column) {
		try {

			PartInsertion pi = parts[row];
			if (column == 0) {
				return pi.getInsertion().getLot();
			}
			if (column == 1) {
				// Shows the wafer id when the part has a wafer, otherwise the insertion's sublot
				// label.
				return (pi.getWafer() == null ? pi.getInsertion().getSubLotLabel() : pi.getWafer().getId());
			}
			if (column == 2) {
				return pi.getId();
			}
			if (column == 3) {
				return pi.getXLocation();
			}
			if (column == 4) {
				return pi.getYLocation();
			}
			if (column == 5) {
				return pi.getHead_num();
			}
			if (column == 6) {
				return pi.getSite_num();
			}
			if (column == 7) {
				return testSiteIndex[row];
			}
			// columnTest has one entry per column, so an index past its size has no column.
			if (column >= columnTest.size()) {
				return null;
			}// off the end
			Test unit = columnTest.get(column);
			try {
				MultiplePartParametricTestResult mppr = null;
				TestResult res = pi.getResultForTest(unit);
				if (res instanceof MultiplePartParametricTestResult) {
					mppr = (MultiplePartParametricTestResult) res;
				} else if (res != null) {
					System.out.println("Non mpr result for test " + unit);
				}
				// Empty when the part has no multi-site result for this test, or has too few
				// values; with 2 results, a row with site index 2 gets "".
				if (mppr == null || mppr.getResultCount() <= testSiteIndex[row]) {
					return "";
				} else {
					return Float.toString(mppr.getResultValue(testSiteIndex[row]));
				}
			}
			catch (NullPointerException e) {
				return "";
			}
		} catch (OutOfMemoryError ou) {
			ou.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void setValue(Object obj, int row, int col) {
		// Cast so that the setters defined on AbstractPartInsertion can be called.
		AbstractPartInsertion pi = (AbstractPartInsertion) parts[row];
		if (pi == null) {
			return;
		}
		if (col == 0) {
			pi.getInsertion().getLot().setLotid(obj.toString());
		} else if (col == 1) {
			pi.getInsertion().setSubLotLabel(obj.toString());
		} else if (col == 2) {
			pi.setId(obj.toString());
		} else if (col == 3) {
			pi.setXLocation(((Number) obj).shortValue());
		} else if (col == 4) {
			pi.setYLocation(((Number) obj).shortValue());
		} else if (col == 5) {
			pi.getHeadSite().setHeadNumber((Integer) obj);
		} else if (col == 6) {
			pi.getHeadSite().setSiteNumber((Integer) obj);
		} else if (col == 7) {
			return;
		}   /* Index cannot be set yet */
		// Edits to columns 0–6 return here, so only test-column edits reach fireTableRowsUpdated.
		if (col <= 6) {
			return;
		}
		if (col < columnTest.size()) {
			Test unit = columnTest.get(col);
			try {
				// Writes the value at this row's site index; a NullPointerException means the part
				// has no such result, while a ClassCastException is rethrown.
				pi.changeResult(unit, (String) obj, testSiteIndex[row]);
			} catch (NullPointerException good) // this result just isn't in this part
			{
				return;
			} catch (ClassCastException eh) {
				throw eh;
			} //  can't ignore this.
		}  // to ignore off the right edge
		this.fireTableRowsUpdated(row, row);
	}

	/**
	 * Changes the order of the parts displayed to the order specified in newRowOrder.
	 *
	 * @param newRowOrder the new order for this TableModel's rows
	 */
	public void reorder(int[] newRowOrder) {
		PartInsertion[] old = parts;
		int[] oldIndex = testSiteIndex;
		// newRowOrder[i] is the old row now shown at position i, so {2,0,1} moves old row 2 to the
		// top; both arrays use the same index so that part and site stay paired.
		parts = new PartInsertion[parts.length];  // same length as before
		testSiteIndex = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = old[newRowOrder[i]];
			testSiteIndex[i] = oldIndex[newRowOrder[i]];
		}
	}

}
