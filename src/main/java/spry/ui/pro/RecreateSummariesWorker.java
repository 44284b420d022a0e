/*
 * SwingWorker that recreates the summaries of a data store off the event thread and then redraws
 * the view that owns it, reporting progress as 50 and then 100.
 */
package spry.ui.pro;

import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import spry.model.RecordBasedDataStore;
import spry.ui.DataFileView;

public class RecreateSummariesWorker extends
		SwingWorker<DataFileView, RecordBasedDataStore> {
	
	public DataFileView view = null;
	protected RecordBasedDataStore ds = null;
	
	/**
	 * Takes the store from the view, so a null view leaves both fields null.
	 */
	public RecreateSummariesWorker(DataFileView view) {
		this.view = view;
		if (view != null) {
			ds = view.getDataStore();
		}
	}

	/**
	 * With this constructor view stays null, so only the store step runs and progress stops at 50.
	 */
	public RecreateSummariesWorker(RecordBasedDataStore dataStore) {
		ds = dataStore;
	}

	@Override
	protected DataFileView doInBackground() throws Exception {

		// go through and recreate summaries for the underlying data source if one was
		// found
		if (ds != null) {
			ds.recreateSummaries(true);
			setProgress(50);
		}

		// update the view if one was found
		if (view != null) {
			view.redrawViews();
			setProgress(100);
		}
		
		// The view returned here is null when the worker was built from a store alone.
		return view;
	}
	
	@Override
	protected void done() {
		Logger.getLogger("spry.ui").info("Summary records recreated.  Open Test Synopsis view to see updated summaries.");
	}
	
	@Override
	protected void process(List<RecordBasedDataStore> dataStores) {
		super.process(dataStores);
	}
}
