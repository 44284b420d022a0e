package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import spry.model.DataStore;
import spry.model.Test;

/**
 * Remembers the tests last chosen for charts of each open data store, so that the next chart of the
 * same data starts with them selected. A view forgets its store's selection when it closes.
 */
public class TestSelectionManager {

	private static final TestSelectionManager instance = new TestSelectionManager();

	private final Map<DataStore, List<Test>> selections = Collections.synchronizedMap(new WeakHashMap<>());

	public static TestSelectionManager getInstance() {
		return instance;
	}

	/** @return the tests last chosen for the data store, or null */
	public List<Test> getSelectedTests(DataStore ds) {
		return ds == null ? null : selections.get(ds);
	}

	public void setSelectedTests(DataStore ds, List<Test> tests) {
		if (ds == null) {
			return;
		}
		if (tests == null || tests.isEmpty()) {
			selections.remove(ds);
		} else {
			selections.put(ds, new ArrayList<>(tests));
		}
	}

	/** Forgets the selection of a data store; null is allowed. */
	public void clearDataStore(DataStore ds) {
		if (ds != null) {
			selections.remove(ds);
		}
	}
}
