/*
 * Menu action that rebuilds the summary records of the current view's data store on a background
 * worker while a progress dialog listens to that worker's progress.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import spry.ui.DataFileView;
import spry.ui.QuickEditApp;
import spry.ui.util.ProgressDialog;

public class RecreateSummariesAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	
	public RecreateSummariesAction() {
		super("Recreate Summary Records");
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		QuickEditApp app = QuickEditApp.getInstance();
		DataFileView currentView = null;
		// If there is no app, currentView stays null; the worker then has neither a view nor a
		// store and does nothing.
		if (app != null) {
			currentView = app.getCurrentView();
		}

		
		RecreateSummariesWorker worker = new RecreateSummariesWorker(currentView);
		ProgressDialog progressDialog = new ProgressDialog(QuickEditApp.getInstance().getFrame(), 
				"Recreating Summaries");
		// The listener must be attached before execute so that no progress update is missed.
		progressDialog.setupPropertyChangeListener(worker);

		worker.execute();
	}
}
