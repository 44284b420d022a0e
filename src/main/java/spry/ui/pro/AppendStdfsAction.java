/*
 * Lets the user choose one or more files and opens them together as a view built on the current
 * view. The constructor registers this object as its own file-select handler, so the inherited
 * open dialog calls selectFiles back with the chosen files.
 */
package spry.ui.pro;

import java.io.File;

import spry.input.DataFile;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.ui.util.FileSelectAction;
import spry.ui.util.OpenAction;
import spry.util.FileUtils;

public class AppendStdfsAction extends OpenAction implements FileSelectAction {
    private static final long serialVersionUID = 1L;

    public AppendStdfsAction() {
	super("Append STDF", FileUtils.getIcon("spry/ui/open_document_16_h.gif"), null);
	this.setFileSelectAction(this);
    }

    public boolean allowMultiSelect() {
	return true;
    }

    /**
     * Wraps each chosen file in a DataFile in selection order and hands the whole array, with the
     * current view, to createView; an empty selection yields an empty array.
     */
    public void selectFiles(File files[]) {
	DataFileView currentView = QuickEditApp.getInstance().getCurrentView();
	DataFile[] dataFiles = new DataFile[files.length];
	for (int i = 0; i < files.length; i++) {
	    dataFiles[i] = new DataFile(files[i]);
	}
	QuickEditApp.getInstance().createView(dataFiles, false, currentView, null);
    }
}
