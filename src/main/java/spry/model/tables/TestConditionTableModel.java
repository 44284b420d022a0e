package spry.model.tables;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import spry.model.Test;
import spry.model.TestConditionSet;
import spry.output.RetrievedObjectCreator;

/**
 * The "Test Conditions" view: one row per test condition name (read from DTR "COND:name=value,..."
 * records) with the values it takes.
 */
public class TestConditionTableModel extends AbstractDataStoreBasedTableModel<String> {

	private static final long serialVersionUID = 1L;

	private List<String> conditions = new ArrayList<String>();

	private List<String> values = new ArrayList<String>();

	public TestConditionTableModel() {
		super();
		makeColumnLists();
	}

	@Override
	protected void makeColumnLists() {
		columnNames = new String[] { "Test Condition", "Values" };
		columnTypes = new Class<?>[] { String.class, String.class };
		conditions = new ArrayList<String>();
		values = new ArrayList<String>();
		if (dataStore == null) {
			return;
		}

		Map<String, Set<String>> conditionValues = new TreeMap<String, Set<String>>();
		Set<String> names = dataStore.getAllConditionNames();
		if (names != null) {
			for (String name : names) {
				if (name != null && !name.isEmpty()) {
					conditionValues.put(name, new TreeSet<String>());
				}
			}
		}
		if (dataStore.getTestHolder() != null && dataStore.getTestHolder().getTestList() != null) {
			for (Test test : dataStore.getTestHolder().getTestList().getTests()) {
				if (test.getTestConditions() == null) {
					continue;
				}
				for (TestConditionSet tcs : test.getTestConditions()) {
					for (Map.Entry<String, String> e : tcs.getConditions().entrySet()) {
						conditionValues.computeIfAbsent(e.getKey(), k -> new TreeSet<String>()).add(e.getValue());
					}
				}
			}
		}
		for (Map.Entry<String, Set<String>> e : conditionValues.entrySet()) {
			conditions.add(e.getKey());
			values.add(Joiner.on(", ").skipNulls().join(e.getValue()));
		}
	}

	/**
	 * @return the names of the test conditions.
	 */
	public List<String> getTestConditions() {
		List<String> result = new ArrayList<String>();
		for (String name : conditions) {
			if (name != null && !result.contains(name)) {
				result.add(name);
			}
		}
		return result;
	}

	@Override
	public int getRowCount() {
		return conditions.size();
	}

	@Override
	public String getRowUnit(int row) {
		return conditions.get(row);
	}

	@Override
	protected Object getValue(int row, int col) {
		return col == 0 ? conditions.get(row) : values.get(row);
	}

	@Override
	protected void setValue(Object newValue, int row, int col) {
		String value = newValue == null ? null : newValue.toString();
		if (col == 0) {
			conditions.set(row, value);
		} else {
			values.set(row, value);
		}
	}

	/**
	 * Each row read from the database is added as a new condition.
	 */
	@Override
	public RetrievedObjectCreator<String> getRetrievedObjectCreator() {
		return () -> {
			conditions.add("");
			values.add("");
			return "";
		};
	}

	@Override
	public void clear() {
		conditions.clear();
		values.clear();
		fireTableDataChanged();
	}
}
