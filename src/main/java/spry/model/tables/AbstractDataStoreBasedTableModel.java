package spry.model.tables;

import java.util.Date;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import spry.model.RecordBasedDataStore;
import spry.model.util.ExceptionHandlerManager;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.output.RetrievedObjectCreator;

/**
 * Abstract table model that is based on a record type. Deals with the interconnections of that. This includes
 * handling of recreating table structures and such when the data is changed.
 * @param <D> the record type based on.
 *
 */
public abstract class AbstractDataStoreBasedTableModel<D> extends AbstractTableModel implements DataStoreBasedTableModel<D>
{
	private static final long serialVersionUID = 2L;

	/**
	 * The type of the individual columns.
	 */
	protected Class<?>[] columnTypes;

	/**
	 * The names of the columns.
	 */
	protected String[] columnNames;

	protected static Logger logger = Logger.getLogger("spry.model.tables");

	/**
	 * The record-based data store that backs this model.
	 */
	protected RecordBasedDataStore dataStore;

	/**
	 * The class of an individual "row", a grouping of typically one or a few records.
	 */
	protected Class<?> rowUnitClass;

	protected boolean retrievingByColumn = false;

	/**
	 * Constructs a new object with a specified data store.
	 * @param ds the data store.
	 */
	public AbstractDataStoreBasedTableModel(RecordBasedDataStore ds)
	{
		super();
		columnTypes = null;
		columnNames = null;
		initialize();
		setDataStore(ds);
	}

	/**
	 * Just make a new object with no data store set.
	 */
	public AbstractDataStoreBasedTableModel()
	{
		super();
		initialize();
	}

	/**
	 * Set the data members of this model to their initial states.
	 */
	private void initialize()
	{
		this.dataStore = null;
	}

	@Override
	public void setDataStore(RecordBasedDataStore ds)
	{
		if (ds != null)
		{
			synchronized (ds)
			{
				this.dataStore = ds;
				this.recreateTable();
			}
		}
	}

	public void recreateTable()
	{
		this.makeColumnLists();
		this.fireTableStructureChanged();
		this.fireTableDataChanged();
	}

	/**
	 * Make the column lists (typically called on initialization).
	 */
	protected abstract void makeColumnLists();

	/**
	 * Get the class of a column.
	 * @param col the column number.
	 * @return the class of the column.
	 */
	private Class<?> getColClass(int col)
	{
		Class<?> result = null;

		if ((col >= 0) && (col < columnTypes.length))
		{
			result = columnTypes[col];
		}

		return result;
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		Class<?> result = null;

		if (this.dataStore != null)
		{
			synchronized (this.dataStore)
			{
				result = getColClass(col);
			}

			return result;
		}
		else
		{
			return getColClass(col);
		}
	}

	@Override
	public int getColumnCount()
	{
		int result = 0;

		if (this.dataStore != null)
		{
			synchronized (this.dataStore)
			{
				result = this.columnTypes.length;
			}

			return result;
		}
		else if (columnTypes == null)
		{
			logger.warning("columnTypes is null for " + this.getClass().getName());
			return 0;
		}
		else
		{
			return columnTypes.length;
		}
	}

	@Override
	public String getColumnName(int col)
	{
		String result = null;

		if (dataStore != null)
		{
			synchronized (this.dataStore)
			{
				result = this.getColName(col);
			}

			return result;
		}
		else
		{
			return getColName(col);
		}
	}

	/**
	 * Get the name of a column.
	 * @param col the column number.
	 * @return the name of the column.
	 */
	private String getColName(int col)
	{
		String result = null;

		try
		{
			if ((col >= 0) && (col < columnNames.length))
			{
				result = columnNames[col].toString();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return "";
		}

		return result;
	}

	/**
	 * Get the underlying data store.
	 * @return the underlying data store.
	 */
	public RecordBasedDataStore getDataStore()
	{
		return this.dataStore;
	}

	public void setRowUnitClass(Class<?> newValue)
	{
		rowUnitClass = newValue;
	}

	public Class<?> getRowUnitClass()
	{
		return rowUnitClass;
	}

	@Override
	public int getFirstKeyColumn()
	{
		return 0;
	}

	@Override
	public int getKeyColumnCount()
	{
		return getColumnCount();
	}

	@Override
	public Set<Integer> getKeyColumnList()
	{
		return null;
	}

	/**
	 * Helper method for setValueAt.
	 * @param newValue the new value of the cell.
	 * @param row the row (0-based).
	 * @param col the column (0-based).
	 */
	protected abstract void setValue(Object newValue, int row, int col);

	/**
	 * Helper method for getValueAt.
	 * @param row the row (0-based).
	 * @param col the column (0-based).
	 * @return the value of the cell.
	 */
	protected abstract Object getValue(int row, int col);

	@Override
	public void setValueAt(Object newValue, int row, int col)
	{
		try
		{
			if (this.dataStore != null)
			{
				synchronized (this.dataStore)
				{
					this.setValue(newValue, row, col);
				}
			}
			else
			{
				this.setValue(newValue, row, col);
			}
		}
		catch (ClassCastException c)
		{
			c.printStackTrace();

			this.warnOnBadValue(newValue, row, col);
		}
		catch (NullPointerException n)
		{
			n.printStackTrace();
		}
		catch (Throwable t)
		{
			ExceptionHandlerManager.getInstance().handleException(t);
		}
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		try
		{

			if (this.dataStore == null)
			{
				return getValue(row, col);
			}
			else
			{
				Object result;

				synchronized (this.dataStore)
				{
					result = this.getValue(row, col);
				}

				return result;
			}
		}
		catch (Throwable t)
		{
			ExceptionHandlerManager.getInstance().handleException(t);
			return "";
		}
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}

	/**
	 * Make a date object for the given long value.
	 * @param value the long value of the date.
	 * @return the corresponding date object.
	 */
	public static Date makeDate(final long value)
	{
		final long MILLIS_PER_SEC = 1000;

		Date date = new Date(value * MILLIS_PER_SEC);
		return date;
	}

	protected void warnOnBadValue(Object value, int row, int col)
	{
		StringBuffer str = new StringBuffer();

		if (this.getColumnClass(col) == null)
		{
			Logger.getLogger("spry.model.tables").warning("Null column class at " + col);
			return;
		}

		// Try and convert a string
		if ((value instanceof String) && (Number.class.isAssignableFrom(this.getColumnClass(col))))
		{
			try
			{
				String strValue = (String) value;
				Class<?> colClass = this.getColumnClass(col);
				if (colClass == Integer.class)
				{
					setValueAt(Integer.parseInt(strValue), row, col);
				}
				else if (colClass == Short.class)
				{
					setValueAt(Short.parseShort(strValue), row, col);
				}
				else if (colClass == Double.class)
				{
					setValueAt(Double.parseDouble(strValue), row, col);
				}
				else if (colClass == Float.class)
				{
					setValueAt(Float.parseFloat(strValue), row, col);
				}
				return;
			}
			catch (NumberFormatException n)
			{
				n.printStackTrace();
			}
		}

		str.append("Value ").append(value.toString()).append(" is not suitable for column ");
		str.append(this.getColumnName(col)).append(" of type ").append(this.getColumnClass(col));
		JOptionPane.showMessageDialog(null, str.toString());
	}

	@Override
	public void loadFromDb()
	{
		DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();

		if (mgr != null)
		{
			DatabaseOutput db = new DatabaseOutput(mgr.getCurrentConnection());
			db.setTableForModel(this, this.getClass().getSimpleName());
			db.createModelTable(this);
			db.loadModelFromTable(this, null, this.getRetrievedObjectCreator());
		}
	}

	@Override
	public RetrievedObjectCreator<D> getRetrievedObjectCreator()
	{
		return null;
	}

	public int saveToDb()
	{
		DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();

		if (mgr != null)
		{
			try
			{
				DatabaseOutput db = new DatabaseOutput(mgr.getCurrentConnection());
				db.setTableForModel(this, this.getClass().getSimpleName());
				db.createModelTable(this);
				db.addMissingColumns(this);
				return db.outputTabularData(this);
			}
			catch (Exception s)
			{
				s.printStackTrace();
			}
		}
		else
		{
			return -2;
		}

		return -1;
	}

	public void deleteAllInDb()
	{
		DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();

		if (mgr != null)
		{
			try
			{
				DatabaseOutput db = new DatabaseOutput(mgr.getCurrentConnection());
				db.clearTable(this.getClass().getSimpleName());
			}
			catch (Exception s)
			{
				s.printStackTrace();
			}
		}
	}

	@Override
	public void updateInDb(int row, int col)
	{
		DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();

		if (mgr != null)
		{
			DatabaseOutput db = new DatabaseOutput(mgr.getCurrentConnection());
			db.setTableForModel(this, this.getClass().getSimpleName());
			db.updateValue(this, row, col);
		}
	}

	@Override
	public void deleteInDb(int row)
	{
		DatabaseConnectionManager mgr = DatabaseConnectionManager.getInstance();

		if (mgr != null)
		{
			DatabaseOutput db = new DatabaseOutput(mgr.getCurrentConnection());
			db.setTableForModel(this, this.getClass().getSimpleName());
			db.deleteValue(this, row);
			db.commit();
		}
	}

	public boolean isRetrievingByColumn()
	{
		return retrievingByColumn;
	}

	public void setRetrievingByColumn(boolean retrievingByColumn)
	{
		this.retrievingByColumn = retrievingByColumn;
	}

	public void clear()
	{
		// Does nothing here; subclasses may override
	}
}
