/*
 * Loads a data store from the given files on a SwingWorker background thread, draws chart panels
 * from it, then shows them on the event thread and runs an optional completion callback. Progress
 * events named "PROGRESS" are forwarded as this worker's own progress.
 */
package spry.ui.pro.chart;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.Test;

public class ChartProgressTracker extends SwingWorker<List<JComponent>, Test> implements PropertyChangeListener{

	private DataStoreChart chart;
	List<JComponent> panels;
	private Runnable finish;
	private Function<Collection<DataFile>, DataStore> loadDs;
	private Collection<DataFile> files;
	
	public ChartProgressTracker(DataStoreChart c, Function<Collection<DataFile>, DataStore> loadDs, Collection<DataFile> files, Runnable finish){
		chart = c;
		this.finish = finish;
		this.loadDs = loadDs;
		this.files = files;
	}
	
	/**
	 * Runs off the event thread and keeps the panels in a field, so that done() can read them
	 * without calling get().
	 */
	protected List<JComponent> doInBackground() throws Exception {
		DataStore ds =  loadDs.apply(files);
		panels =  chart.draw(ds);
		setProgress(100);
		return panels;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName().equals("PROGRESS")){
			Integer progress = (Integer) evt.getNewValue();
			if(progress == null){
				return;
			}
			// Values above 100 are capped because SwingWorker.setProgress rejects values outside 0
			// to 100.
			if(progress > 100) progress = 100;
			setProgress(progress);
		}
		if(evt.getPropertyName().equals("finished")){
			
		}
	}
	
	protected void done(){
		// Whether the chart is a MultiPlot is passed as a flag to displayCharts.
		CreateChartAction.displayCharts(panels, chart instanceof MultiPlot, chart);
		if(finish != null){
			finish.run();
		}
	}

}
