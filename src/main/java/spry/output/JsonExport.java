/*
 * Serializes the records of a record-based data store into a JSON array with Gson, one record per
 * line, and separately exports lot insertions through custom type adapters. A caller sets an
 * output stream, calls start to wrap it in a buffered writer, runs an output method, then calls
 * finish to close it.
 */
package spry.output;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.bin.BinSummaryList;
import spry.model.part.DefaultPartResultHolder;
import spry.model.util.BinSummaryListGsonAdapter;
import spry.model.util.DataFileTypeAdapter;
import spry.model.util.DefaultPartResultHolderTypeAdapter;
import spry.reader.stdf.FTR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PTR;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;

public class JsonExport implements TableDataStreamer {

	public static final String NAME = "JSON Format"; //$NON-NLS-1$
	
	protected RecordBasedDataStore ds = null;
	private OutputStream stream = null;
	protected BufferedWriter writer = null;
	private FileFilter fileFilter = null;
	
		
	public JsonExport() {
	}
	
	public JsonExport(RecordBasedDataStore ds) {
		this.ds = ds;
	}
	
	@Override
	public int outputAllData(DataStore dsParam) throws IOException {
		
		// A store that is not record-based writes nothing and returns 0; otherwise it replaces the
		// store held in ds.
		if(!(dsParam instanceof RecordBasedDataStore )) {
			return 0;  // bail
		} else {
			ds = (RecordBasedDataStore) dsParam;
		}
		
		GsonBuilder builder = new GsonBuilder();
		// This setting lets NaN and infinite results be written instead of making Gson throw.
		Gson gson = builder.serializeSpecialFloatingPointValues().create();
		
		// result records are copied into these concrete record objects before serializing
		PTR ptr = new PTR();
		MPR mpr = new MPR();
		FTR ftr = new FTR();
		
		writer.write("["); //$NON-NLS-1$
		// Each record except the last gets a trailing comma: with three records, i=0 and i=1 get
		// commas and i=2 does not, while an empty store writes "[]".
		for(int i = 0; i < ds.getRecordCount(); i++) {

			DataRecord r = ds.getRecord(i);
			if(r instanceof PTRResult<?>) {
				// The same target object is overwritten by each matching result, and each copy is
				// serialized before the next iteration reuses it.
				r = ((PTRResult<?>)r).copyIntoPtr(ptr);
			} else if(r instanceof FTRResult) {
				r = ((FTRResult)r).copyIntoFtr(ftr);
			} else if(r instanceof MPRResult<?>) {
				r = ((MPRResult<?>)r).copyIntoMpr(mpr);
			}
			
			writer.write(gson.toJson(r));
			if(i < ds.getRecordCount() - 1)  {
				 writer.write(",");  //$NON-NLS-1$
			}
			writer.newLine();
		}
		writer.write("]"); //$NON-NLS-1$
				
		return 0;
	}

	@Override
	public int outputTabularData(TableModel data) throws IOException {
		// The table model is ignored and the whole held store is exported again; if ds is still
		// null, the instanceof check fails and nothing is written.
		return outputAllData(this.ds);		
	}

	/**
	 * Called once all tables / data objects / SummaryModelIntf objects have been rendered.
	 */
	@Override
	public void finish(File finishedFile) throws IOException {
		// Closing the BufferedWriter also closes the stream it wraps.
		if(writer != null){
			writer.close();
		}
	}

	/**
	 * Called once before data is rendered, in case output format requires header info etc. 
	 */
	@Override
	public void start() throws IOException {
		// If no stream was set, writer stays null, so setOutputStream must come before start.
		if(this.stream != null)
			this.writer = new BufferedWriter(new OutputStreamWriter(this.stream));
	}

	@Override
	public void setOutputStream(OutputStream output) {
		this.stream = output;
		
	}

	@Override
	public void setOutputName(String name) {
		
	}

	@Override
	public OutputStream getOutputStream() {
		return this.stream;
	}

	@Override
	public String getDefaultSuffix() {
		return "json"; //$NON-NLS-1$
	}

	public FileFilter getFileFilter() {
		// The filter is built on first request and cached for later calls.
		if(fileFilter == null) {
			fileFilter = FileExportManager.OutputFormat.makeFileFilter("json", "JSON Format");			 //$NON-NLS-1$ //$NON-NLS-2$
		}
		return fileFilter;
	}

	@Override
	public boolean hasTableSpecificContent() { return false;	}
	
	/**
	 * Outputs the specified lot insertions to JSON
	 * @param li
	 * @param writer
	 * @throws IOException
	 */
	public static void exportLi(final List<LotInsertion> li, final Writer writer) throws IOException {
		// The writer is neither flushed nor closed here, so the caller keeps ownership of it.
		final Gson gson = new GsonBuilder().
				registerTypeAdapter(DefaultPartResultHolder.class, new DefaultPartResultHolderTypeAdapter()).
				registerTypeAdapter(BinSummaryList.class, new BinSummaryListGsonAdapter()).
				registerTypeAdapter(DataFile.class, new DataFileTypeAdapter()).
				serializeSpecialFloatingPointValues().create();
		writer.write(gson.toJson(li));
	}

}
