/*
 * Presents the column names of a JTable's model as the items of a combo box model. The table model
 * is read once, at construction. Each size and element query is then answered live from that
 * model, so columns it adds or removes later show up without a rebuild. Selection is a plain
 * stored value.
 */
package spry.ui.util;

import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.JTable;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableModel;

/**
 * Use a JTable as the model for a ComboBoxModel to just list the column names
 * 
 * 
 */
public class TableColumnListModel implements ComboBoxModel<String>
{
	private TableModel tableModel;
	private Object selectedItem = null;
	private ArrayList<ListDataListener> listDataListeners = new ArrayList<ListDataListener>();
	
	public TableColumnListModel( JTable table )
	{
		// Captures the model, not the table, so a later setModel call on the table is not seen
		// here.
		tableModel = table.getModel();
	}

	/**
	 * @see javax.swing.ComboBoxModel#addListDataListener(javax.swing.event.ListDataListener)
	 */
	@Override
	public void addListDataListener( ListDataListener listener )
	{
		if( listener != null )
		{
			this.listDataListeners.add(listener);
		}
	}
	
	/**
	 * @see javax.swing.ComboBoxModel#getElementAt(int)
	 */
	@Override
	public String getElementAt( int index )
	{
		if( this.tableModel == null )
		{
			return null;
		}
		// The index counts columns in model order, so moving columns in the table view does not
		// reorder these items.
		return this.tableModel.getColumnName( index );
	}
	
	/**
	 * @see javax.swing.ComboBoxModel#getSize()
	 */
	@Override
	public int getSize( )
	{
		if( this.tableModel == null )
		{
			return 0;
		}
		return this.tableModel.getColumnCount( );
	}
	
	/**
	 * @see javax.swing.ComboBoxModel#removeListDataListener(javax.swing.event.ListDataListener)
	 */
	@Override
	public void removeListDataListener( ListDataListener listener )
	{
		if( listener != null )
		{
			this.listDataListeners.remove( listener );
		}
	}
	
	/**
	 * @see javax.swing.ComboBoxModel#getSelectedItem()
	 */
	@Override
	public Object getSelectedItem( )
	{
		return this.selectedItem;
	}
	
	/**
	 * @see javax.swing.ComboBoxModel#setSelectedItem(java.lang.Object)
	 */
	@Override
	public void setSelectedItem( Object item )
	{
		// Any object is stored as given, including null or a name that is not a column.
		this.selectedItem = item;
	}
}
