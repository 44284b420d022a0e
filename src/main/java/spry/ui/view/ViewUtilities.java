/*
 * Decides whether a view counts as a report, which is true unless it shows a record-type table or
 * a data-holder table of GDR records.
 */
package spry.ui.view;

import spry.model.tables.DataHolderValuesModel;
import spry.model.tables.RecordTypeTableModel;
import spry.reader.stdf.GDR;

public class ViewUtilities
{


	public static boolean isReport(NewModelView view)
	{
		return view.getModelClass() != RecordTypeTableModel.class && (view.getModelClass() != DataHolderValuesModel.class || ((DataHolderTableView) view).getDataClass() != GDR.class);
	}
}
