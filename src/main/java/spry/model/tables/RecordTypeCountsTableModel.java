/*
 * Builds a two-column table of the user-creatable record types, in their natural sort order, each
 * with the number of records of that type in the data store. makeColumnLists fills the row list
 * and column metadata. getRowCount and getValue read that list, and getValue asks the store for
 * the count on every call. Edits are ignored.
 */
package spry.model.tables;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.reader.stdf.StdfRecordTypes;

/**
 * Shows the number of records of each user-creatable record type
 */
public class RecordTypeCountsTableModel extends AbstractDataStoreBasedTableModel<DataRecordType>
	{
	/**
	 * Starts empty so the table has zero rows until makeColumnLists runs.
	 */
	private List<DataRecordType> types = ImmutableList.of();
	
	@Override
	public int getRowCount()
		{
		return types.size();
		}

	@Override
	protected void makeColumnLists()
		{
		// Works on a copy of the registry's list, keeping only user-creatable types and sorting
		// them with their compareTo.
		types = new ArrayList<DataRecordType>(DataRecordTypeList.getInstance().getTypeList())
				.stream()
				.filter(t -> t.isUserCreatable())
				.sorted((t1,t2) -> t1.compareTo(t2))
				.collect(Collectors.toList());
		columnTypes = new Class<?>[2];
		columnTypes[0] = String.class;
		columnTypes[1] = Integer.class;
		columnNames = new String[2];
		columnNames[0] = "Record Type";
		columnNames[1] = "Type Count";
		}
	@Override
	public DataRecordType getRowUnit(int index)
		{
		return types.get(index);
		}
	@Override
	protected void setValue(Object newValue, int origRow, int origCol)
		{
		// Nothing to do here		
		}
	@Override
	protected Object getValue(int origRow, int origCol)
		{
		DataRecordType type = getRowUnit(origRow);
		if (origCol == 0)
			{
			return type.getTypeName();
			}
		else
			if (origCol == 1)
				{				
				// The count is looked up by the record id derived from the type's record class,
				// not cached.
				return getDataStore().getTypeCount(StdfRecordTypes.getIdForClass(type.getRecordClass()));
				}
			// Any column past the second yields null.
			return null;
		}
	}
