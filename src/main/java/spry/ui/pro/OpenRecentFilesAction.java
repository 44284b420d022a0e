/*
 * Lets the user pick previously known insertions from a dialog and opens their source files
 * together in a new view once that dialog closes. The constructor registers the action as a window
 * listener on the main application frame, so QuickEditApp and its frame must exist before the
 * action is built. When the dialog closes, an inner listener gathers one source file per selected
 * insertion, copies each insertion's user comment onto its file as the description, and remembers
 * the first file's folder. It then hands the array to createView. While the knownDialog field is
 * non-null, frame focus and activation events bring that dialog to the front.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

public class OpenRecentFilesAction extends AbstractAction implements WindowListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned and then reset to null inside the dialog listener's windowClosed; the focus
	 * handlers below only act while it is non-null.
	 */
	private KnownInsertionsDialog knownDialog = null;

	public OpenRecentFilesAction() {
		super("Open Recent Files...");
		
		// Registering on the main frame is what routes its focus and activation events to the
		// handlers in this class.
		QuickEditApp.getInstance().getFrame().addWindowListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		showKnownInsertionsDialog();
	}

	private void showKnownInsertionsDialog() {
		// Each press of the action builds a new dialog with its own listener, so no selection
		// carries over between openings.
		KnownInsertionsDialog knownDialog = new KnownInsertionsDialog();
		knownDialog.setSize(1000, 300);
		// windowClosed fires only once the dialog is disposed, so the selections are read after it
		// has gone away.
		knownDialog.addWindowListener(new KnownInsertionsDialogListener());
		knownDialog.setVisible(true);
	}
	
	private final class KnownInsertionsDialogListener extends WindowAdapter {
		@Override
		public void windowClosed(WindowEvent e) {
			knownDialog = (KnownInsertionsDialog)e.getWindow();

			List<LotInsertion> insertions = knownDialog.getSelectedInsertions();

			if (insertions != null && insertions.size() > 0) {

				// The array has one slot per selection, so inserted runs from 0 to size minus 1;
				// for example, three insertions fill files[0] through files[2].
				DataFile[] files = new DataFile[insertions.size()];
				Logger.getLogger("spry.ui").fine(files.length + " insertions");
				int inserted = 0;
				for (LotInsertion insertion : insertions) {
					files[inserted++] = insertion.getSourceFile();
					
					if (insertion != null && insertion.getSourceFile() != null) {
						insertion.getSourceFile().setDescription(insertion.getUserComment());
					}

					// inserted equals 1 only on the first pass, so only the first file's parent
					// folder is stored as the last directory.
					if (inserted == 1 && files[0] != null && files[0].getSourceFile() != null) {
						FileUtils.saveLastDirectory(files[0].getSourceFile().getParentFile());
					}
				}
								
				// Whether the files are merged into one view depends on the "Merge Simultaneously
				// Opened Files" option.
				QuickEditApp.getInstance().createView(files,
						NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"),
						(DataFileView)null, null);
				knownDialog.clear();
			}
			knownDialog = null;
		}
	}

	public void windowGainedFocus(WindowEvent winEvent) {
		if (knownDialog != null) {
    		knownDialog.toFront();
    	}
	}

	public void windowLostFocus(WindowEvent event) {
		
	}

	@Override
	public void windowActivated(WindowEvent event) {
		if (knownDialog != null) {
    		knownDialog.toFront();
    	}
	}

	@Override
	public void windowClosed(WindowEvent event) {
		
	}

	@Override
	public void windowClosing(WindowEvent event) {
		
	}

	@Override
	public void windowDeactivated(WindowEvent event) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent event) {
		
	}

	@Override
	public void windowIconified(WindowEvent event) {
		
	}

	@Override
	public void windowOpened(WindowEvent event) {
		
	}
}
