/*
 * Shares one lazily built exporter through a synchronized getter, whose export method takes a
 * DataStore and a target File.
 */
package spry.output;

import java.io.File;

import spry.model.DataStore;

public class AtdfExporter {
	private static AtdfExporter instance = null;
	static public synchronized AtdfExporter getInstance() {
		if (instance == null) {
			instance = new AtdfExporter();
		} 
		return(instance);		
	}
	private AtdfExporter() {
	}
	
	/**
	 * Returns without reading or writing anything, whatever the arguments.
	 */
	public void export(DataStore ds, File f) {
		if (ds != null && f != null) {
			return;
		}
	}
}
