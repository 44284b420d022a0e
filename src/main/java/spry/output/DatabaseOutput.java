package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.model.tables.DataStoreBasedTableModel;
import spry.model.tables.TestConditionTableModel;

/**
 * Keeps a table model in a database table of the same columns (quoted column names, a SQL type from each
 * column class).  The key columns of the model (getKeyColumnList, else getFirstKeyColumn and
 * getKeyColumnCount) identify a row: saving a row replaces the row with the same key values.
 * Files are stored as their absolute path, dates as timestamps.
 */
public class DatabaseOutput {

	private static Logger logger = Logger.getLogger("spry.output");

	private final Connection connection;
	private String tableName = null;

	public DatabaseOutput(Connection connection) {
		this.connection = connection;
	}

	public void setTableForModel(DataStoreBasedTableModel<?> model, String name) {
		tableName = name;
	}

	/**
	 * Creates the table of the model if it does not exist.
	 */
	public void createModelTable(DataStoreBasedTableModel<?> model) {
		if (connection == null) {
			return;
		}
		List<String> columns = new ArrayList<String>();
		for (int col = 0; col < model.getColumnCount(); col++) {
			columns.add(quote(model.getColumnName(col)) + " " + sqlType(model.getColumnClass(col)));
		}
		execute("create table if not exists " + quote(tableName) + " (" + String.join(", ", columns) + ")");
	}

	/**
	 * Adds the columns of the model that the table lacks.
	 */
	public void addMissingColumns(DataStoreBasedTableModel<?> model) {
		if (connection == null) {
			return;
		}
		Set<String> existing = new HashSet<String>();
		try (Statement st = connection.createStatement();
				ResultSet rs = st.executeQuery("select * from " + quote(tableName) + " where 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				existing.add(md.getColumnName(i).toLowerCase());
			}
		} catch (SQLException se) {
			fail(se);
			return;
		}
		for (int col = 0; col < model.getColumnCount(); col++) {
			if (!existing.contains(model.getColumnName(col).toLowerCase())) {
				execute("alter table " + quote(tableName) + " add column " + quote(model.getColumnName(col)) + " "
						+ sqlType(model.getColumnClass(col)));
			}
		}
	}

	/**
	 * Saves every row of the model, replacing the rows with the same keys.
	 * @return the number of rows saved, -1 without a connection
	 */
	public int outputTabularData(DataStoreBasedTableModel<?> model) throws SQLException {
		if (connection == null) {
			return -1;
		}
		int cols = model.getColumnCount();
		List<String> names = new ArrayList<String>();
		for (int col = 0; col < cols; col++) {
			names.add(quote(model.getColumnName(col)));
		}
		String insert = "insert into " + quote(tableName) + " (" + String.join(", ", names) + ") values ("
				+ names.stream().map(n -> "?").collect(Collectors.joining(", ")) + ")";
		try (PreparedStatement ins = connection.prepareStatement(insert)) {
			for (int row = 0; row < model.getRowCount(); row++) {
				deleteRow(model, row);
				for (int col = 0; col < cols; col++) {
					setParameter(ins, col + 1, model.getValueAt(row, col), model.getColumnClass(col));
				}
				ins.executeUpdate();
			}
			connection.commit();
		} catch (SQLException se) {
			connection.rollback();
			throw se;
		}
		return model.getRowCount();
	}

	/**
	 * Adds a row to the model for each row of the table (through the creator, which must append the row to
	 * the model) and sets its cells from the columns of the same names.
	 * @param whereClause condition on the rows to load, or null for all
	 */
	public <D> void loadModelFromTable(DataStoreBasedTableModel<D> model, String whereClause,
			RetrievedObjectCreator<D> creator) {
		if (connection == null || creator == null) {
			return;
		}
		String query = "select * from " + quote(tableName) + (whereClause == null ? "" : " where " + whereClause);
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(query)) {
			ResultSetMetaData md = rs.getMetaData();
			Map<String, Integer> dbColumns = new HashMap<String, Integer>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				dbColumns.put(md.getColumnName(i).toLowerCase(), i);
			}
			while (rs.next()) {
				creator.instantiateNextRow();
				int row = model.getRowCount() - 1;
				for (int col = 0; col < model.getColumnCount(); col++) {
					Integer dbCol = dbColumns.get(model.getColumnName(col).toLowerCase());
					if (dbCol != null) {
						Object value = readValue(rs, dbCol, model.getColumnClass(col));
						if (value != null) {
							model.setValueAt(value, row, col);
						}
					}
				}
			}
			connection.commit();
		} catch (SQLException se) {
			fail(se);
		}
	}

	/**
	 * Writes one cell of the model to its row in the table.
	 */
	public void updateValue(DataStoreBasedTableModel<?> model, int row, int col) {
		if (connection == null) {
			return;
		}
		List<Object> params = new ArrayList<Object>();
		List<Class<?>> types = new ArrayList<Class<?>>();
		params.add(model.getValueAt(row, col));
		types.add(model.getColumnClass(col));
		String sql = "update " + quote(tableName) + " set " + quote(model.getColumnName(col)) + " = ? where "
				+ keyCondition(model, row, params, types);
		try {
			executeUpdate(sql, params, types);
			connection.commit();
		} catch (SQLException se) {
			fail(se);
		}
	}

	/**
	 * Deletes the row of the table with the keys of the model's row; commit() makes it final.
	 */
	public void deleteValue(DataStoreBasedTableModel<?> model, int row) {
		if (connection == null) {
			return;
		}
		try {
			deleteRow(model, row);
		} catch (SQLException se) {
			fail(se);
		}
	}

	private void deleteRow(DataStoreBasedTableModel<?> model, int row) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		List<Class<?>> types = new ArrayList<Class<?>>();
		String sql = "delete from " + quote(tableName) + " where " + keyCondition(model, row, params, types);
		executeUpdate(sql, params, types);
	}

	/**
	 * Deletes all rows of the table.
	 */
	public void clearTable(String name) {
		if (connection == null) {
			return;
		}
		execute("delete from " + quote(name));
	}

	public void commit() {
		if (connection == null) {
			return;
		}
		try {
			connection.commit();
		} catch (SQLException se) {
			fail(se);
		}
	}

	/**
	 * Loads into the model the rows of its table (named after its class) that belong to the files: those whose
	 * first File column holds the path of one of them.  A model without a File column gets all rows.
	 */
	public static void loadModelForFiles(Collection<DataFile> files, TestConditionTableModel model) {
		DatabaseOutput db = new DatabaseOutput(DatabaseConnectionManager.getInstance().getCurrentConnection());
		db.setTableForModel(model, model.getClass().getSimpleName());
		db.createModelTable(model);
		String where = null;
		for (int col = 0; col < model.getColumnCount() && where == null; col++) {
			if (File.class.equals(model.getColumnClass(col))) {
				if (files.isEmpty()) {
					return;
				}
				where = quote(model.getColumnName(col)) + " in (" + files.stream()
						.map(df -> "'" + df.getSourceFile().getAbsolutePath().replace("'", "''") + "'")
						.collect(Collectors.joining(", ")) + ")";
			}
		}
		db.loadModelFromTable(model, where, model.getRetrievedObjectCreator());
	}

	private String keyCondition(DataStoreBasedTableModel<?> model, int row, List<Object> params,
			List<Class<?>> types) {
		List<String> conditions = new ArrayList<String>();
		for (int col : keyColumns(model)) {
			Object value = model.getValueAt(row, col);
			if (value == null) {
				conditions.add(quote(model.getColumnName(col)) + " is null");
			} else {
				conditions.add(quote(model.getColumnName(col)) + " = ?");
				params.add(value);
				types.add(model.getColumnClass(col));
			}
		}
		return String.join(" and ", conditions);
	}

	private static List<Integer> keyColumns(DataStoreBasedTableModel<?> model) {
		if (model.getKeyColumnList() != null) {
			return new ArrayList<Integer>(model.getKeyColumnList());
		}
		List<Integer> keys = new ArrayList<Integer>();
		int first = model.getFirstKeyColumn();
		for (int col = first; col < first + model.getKeyColumnCount() && col < model.getColumnCount(); col++) {
			keys.add(col);
		}
		return keys;
	}

	private void executeUpdate(String sql, List<Object> params, List<Class<?>> types) throws SQLException {
		try (PreparedStatement st = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				setParameter(st, i + 1, params.get(i), types.get(i));
			}
			st.executeUpdate();
		}
	}

	private void execute(String sql) {
		try (Statement st = connection.createStatement()) {
			st.executeUpdate(sql);
			connection.commit();
		} catch (SQLException se) {
			fail(se);
		}
	}

	private void fail(SQLException se) {
		logger.warning(se.toString() + (tableName == null ? "" : " on table " + tableName));
		try {
			connection.rollback();
		} catch (SQLException re) {
			logger.warning(re.toString());
		}
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static String sqlType(Class<?> c) {
		if (c == Integer.class || c == Short.class || c == Byte.class) {
			return "integer";
		}
		if (c == Long.class) {
			return "bigint";
		}
		if (c == Float.class || c == Double.class) {
			return "double precision";
		}
		if (c == Boolean.class) {
			return "boolean";
		}
		if (c != null && Date.class.isAssignableFrom(c)) {
			return "timestamp";
		}
		return "text";
	}

	private static int jdbcType(Class<?> c) {
		switch (sqlType(c)) {
		case "integer":
			return Types.INTEGER;
		case "bigint":
			return Types.BIGINT;
		case "double precision":
			return Types.DOUBLE;
		case "boolean":
			return Types.BOOLEAN;
		case "timestamp":
			return Types.TIMESTAMP;
		default:
			return Types.VARCHAR;
		}
	}

	private static void setParameter(PreparedStatement st, int index, Object value, Class<?> type)
			throws SQLException {
		if (value == null) {
			st.setNull(index, jdbcType(type));
		} else if (value instanceof Date) {
			st.setTimestamp(index, new Timestamp(((Date) value).getTime()));
		} else if (value instanceof Boolean) {
			st.setBoolean(index, (Boolean) value);
		} else if (value instanceof Number && !"text".equals(sqlType(type))) {
			st.setObject(index, value);
		} else if (value instanceof File) {
			st.setString(index, ((File) value).getAbsolutePath());
		} else {
			st.setString(index, value.toString());
		}
	}

	/**
	 * Reads a column as the class of the model column.
	 */
	private static Object readValue(ResultSet rs, int index, Class<?> type) throws SQLException {
		Object value;
		if (type == Integer.class) {
			value = rs.getInt(index);
		} else if (type == Short.class) {
			value = rs.getShort(index);
		} else if (type == Byte.class) {
			value = rs.getByte(index);
		} else if (type == Long.class) {
			value = rs.getLong(index);
		} else if (type == Float.class) {
			value = rs.getFloat(index);
		} else if (type == Double.class) {
			value = rs.getDouble(index);
		} else if (type == Boolean.class) {
			value = rs.getBoolean(index);
		} else if (type != null && Date.class.isAssignableFrom(type)) {
			Timestamp ts = rs.getTimestamp(index);
			value = ts == null ? null : new Date(ts.getTime());
		} else {
			String s = rs.getString(index);
			value = (s != null && type == File.class) ? new File(s) : s;
		}
		return rs.wasNull() ? null : value;
	}
}
