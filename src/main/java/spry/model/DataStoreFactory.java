/*
 * Builds record-based data stores from STDF data files and combines several of them into one. Each
 * DataFile is expanded by a DataFileIterator into one or more file and stream pairs. Each stream
 * is parsed by an StdfReader that feeds a store-building user. The resulting stores are folded
 * into a single store, which is wrapped in a MultiFileDataStore once a second store appears.
 * Stream opening handles paths under an "s3" directory through a helper loaded by reflection, and
 * handles gzip compression by file extension.
 */
package spry.model;

import com.google.common.io.Files;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.RecordUser;
import spry.model.test.TestFilter;
import spry.model.util.ExceptionHandlerManager;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.StdfUser;
import spry.util.ApplicationSettings;
import spry.util.ErrorStore;
import spry.util.Pair;
import spry.util.TooManyErrorsException;
import spry.util.ValidationError;

public class DataStoreFactory {

    private static Logger logger = Logger.getLogger("spry.model");

    private static DataStoreFactory instance = null;
    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static DataStoreFactory getInstance(){
        // The methods of this class don't use any mutable fields of the class
        if(instance == null){
            instance = new DataStoreFactory();
        }
        return instance;
    }
    private DataStoreFactory(){};

    /**
     * Null entries are skipped, so only a null array gives null. Any other input, even one with a
     * single store or only nulls, yields a MultiFileDataStore.
     */
    public DataStore mergeDataStores(RecordBasedDataStore[] data){
        if(data == null){
            return null;
        }

        MultiFileDataStore mergedStore = new MultiFileDataStore();
        for(int index = 0; index < data.length; index++){
            if(data[index] != null){
                mergedStore.addDataStore(data[index]);
            }
        }
        return mergedStore;
    }

    /**
     * Loads every file with no test filter and with records saved.
     */
    public RecordBasedDataStore loadFileList(Collection<DataFile> files) throws IOException{
        return loadFileList(files, null, true);
    }

    /**
     * Folds the stores of all loadable files into one result, in the collection's iteration order.
     */
    public RecordBasedDataStore loadFileList(Collection<DataFile> files, TestFilter tf, boolean saveRecords) throws IOException{
        if(files == null){
            return null;
        }

        RecordBasedDataStore ds = null;

        for(DataFile f : files){
            try{

                RecordBasedDataStore newDs = null;
                // A file is loaded only if its source file exists on disk or lies under an s3
                // directory, which need not exist locally. Any other file is skipped without a
                // message.
                if(f != null && f.getSourceFile() != null && (f.getSourceFile().exists() || isS3Path(f.getSourceFile()))){
                    // Parts are always saved on this path, and no progress listener is passed.
                    newDs = loadDataFile(f, null, tf, true, saveRecords);
                }

                // Is there anything to merge?
                if(newDs != null){

                    // Nothing to merge with
                    if(ds == null){
                        ds = newDs;

                    // Add to the existing MultiFileDataStore
                    }else if(ds instanceof MultiFileDataStore){
                        ((MultiFileDataStore) ds).addDataStore(newDs);

                    // If there is no MultiFileDataStore yet, make one and add the two together
                    }else{
                        MultiFileDataStore mds = new MultiFileDataStore();
                        mds.addDataStore(ds);
                        mds.addDataStore(newDs);
                        ds = mds;
                    }
                }
            }catch(Exception e){
                // Exceptions are caught per file, so a bad file is printed and skipped while the
                // remaining files still load.
                e.printStackTrace();
            }
        }

        // Null when no file produced a store.
        return ds;
    }

    /**
     * Wraps the plain File and loads it with no listener or filter, saving both parts and records.
     */
    public RecordBasedDataStore loadDataFile(File dataFile) throws IOException, TooManyErrorsException{
        return loadDataFile(new DataFile(dataFile), null, null, true, true);
    }

    public RecordBasedDataStore loadDataFile(DataFile dataFile) throws IOException, TooManyErrorsException{
        return loadDataFile(dataFile, null, null, true, true);
    }

    public RecordBasedDataStore loadDataFile(
            DataFile dataFile, PropertyChangeListener l, TestFilter tf,
            boolean saveParts, boolean saveRecords)
            throws IOException, TooManyErrorsException{

        if(dataFile == null){
            logger.info("Null data file cannot be loaded");
            return null;
        }

        // One DataFile may yield several streams, each paired with the DataFile it is read as.
        // Each stream is parsed into its own store.
        DataFileIterator df = new DataFileIterator(dataFile);
        RecordBasedDataStore ds = null;
        while(df.hasNext()){
            Pair<DataFile, InputStream> nextDf = df.next();
            try{
                RecordBasedDataStore nextDs =
                        loadStdf4File(nextDf.second(), nextDf.first(), l, tf, saveParts, saveRecords);
                if(nextDs == null){
                    logger.info("ds is null here");
                }
                // Same folding as loadFileList: the first store is kept as is, and the second
                // causes both to be wrapped in a MultiFileDataStore.
                if(ds != null){
                    if(ds instanceof MultiFileDataStore){
                        ((MultiFileDataStore) ds).addDataStore(nextDs);
                    }else{
                        MultiFileDataStore multi = new MultiFileDataStore();
                        multi.addDataStore(ds);
                        multi.addDataStore(nextDs);
                        ds = multi;
                    }
                }else{
                    ds = nextDs;
                }
            }finally{
                // Closes each stream even when parsing throws, before the exception leaves the
                // loop.
                nextDf.second().close();
            }
        }
        df.close();
        return ds;
    }

    /**
     * True when any ancestor directory is named exactly "s3". For example, /data/s3/lot1/a.stdf
     * checks lot1 and then s3, so it returns true. For /a.stdf the only parent has an empty name,
     * so it returns false.
     */
    public static boolean isS3Path(File f){
		File p = f.getParentFile();
		while(p != null){
			if(p.getName().equals("s3")){
                logger.fine("True for " + f.getAbsolutePath());
				return true;
			}
			p = p.getParentFile();
		}
		return false;
	}

	/**
	 * Returns a buffered stream over the file, decompressing it when the extension marks gzip.
	 */
	public static InputStream openStream(File f) throws IOException{

        InputStream baseStream = null;
        if(isS3Path(f)){
            try{
                // The helper is looked up by name at runtime. Any failure here, including a
                // missing class, is printed, and the code falls back to a plain FileInputStream.
                Class<?> cl = Class.forName("spry.qlc.utils.AwsS3Utils");
                Method opener = null;
                // If several public methods share the name, the last one found is used. It is
                // invoked statically with the File as its only argument.
                for(Method m : cl.getMethods()){
                    if(m.getName().equals("makeStreamFromStoredName")){
                        opener = m;
                    }
                }
                if(opener == null){
                    logger.warning("Could not find makeStreamFromStoredName");
                }else{
                    baseStream = (InputStream) opener.invoke(null, f);
                }
            }catch(Throwable tw){
                tw.printStackTrace();
            }
        }

        if(baseStream == null){
            baseStream = new FileInputStream(f);
        }

        // The extension is the text after the last dot, compared ignoring case. "a.stdf.gz" gives
        // "gz" and "lot.STDGZ" gives "STDGZ", so both are decompressed.
        String currentSuffix = Files.getFileExtension(f.getName());
        if(currentSuffix.equalsIgnoreCase("gz")
                || currentSuffix.equalsIgnoreCase("stdgz")){
            return new BufferedInputStream(new GZIPInputStream(baseStream));
        }

		return new BufferedInputStream(baseStream);
	}

    /**
     * Parses one stream into a StdfDataStore. The store's own generator serves as both the STDF
     * user and the record user of the reader.
     */
    private RecordBasedDataStore loadStdf4File(InputStream is, DataFile dataFile,
            PropertyChangeListener l, TestFilter tf, boolean saveParts,
            boolean saveRecords) throws TooManyErrorsException{
        ErrorStore es = new ErrorStore(Logger.getLogger("spry.reader.stdf"));

        StdfDataStore dataStore = null;
        RecordUser recordUser = null;
        StdfUser stdfUser = null;
        try{
            StdfDataStoreGenerator sg = new StdfDataStoreGenerator(dataFile);
            recordUser = sg;
            stdfUser = sg;
            sg.setErrorStore(es);

            dataStore = new StdfDataStore(dataFile, sg, tf, saveParts, saveRecords, es);

        }catch(NoClassDefFoundError ne){

            dataStore = new StdfDataStore(dataFile);
            dataStore.initialize();
            stdfUser = dataStore.getStdfUser();
            recordUser = dataStore.getRecordUser();
        }

        StdfReader reader = new StdfReader();
        if(l!= null) {
            reader.addProgressListener(l);
        }

        if(stdfUser != null) {
            reader.setUser(stdfUser);
        }

        if(recordUser != null) {
            reader.addRecordUser(recordUser);
        }

        try{
            reader.readFile(is, dataFile);

            // Parse errors collected by the reader are copied into the ErrorStore the generator
            // uses, so both sets of errors end up in one place.
            es.getErrors().addAll(reader.getParseErrors().getErrors());
            List<LotInsertion> lotInsertions = dataStore.getLotInsertions();
            LotInsertion lotInsertion = null;
            // Only the first lot insertion receives the source file and the summary handling. With
            // none at all, the file is treated as holding no lot and null is returned.
            if(lotInsertions.size() >= 1){
                lotInsertion = lotInsertions.get(0);
            }
            if(lotInsertion != null){
                lotInsertion.setSourceFile(dataFile);

                if(ApplicationSettings.checkOptionSafely(
                            "Always Recreate STDF Summary Records")){
                    recreateSummaries(dataStore, reader.getBytesSkipped(), lotInsertion, es);
                }
            }else{
                logger.info("lot insertion is null");
                dataStore = null;
            }
        }catch(TooManyErrorsException tme){
            throw tme;
        }catch(Throwable e){
            e.printStackTrace();
            ExceptionHandlerManager.getInstance().handleException(e);
        }
        return dataStore;
    }

    /**
     * Rebuilds summary records only when the data looks complete; otherwise it records why in the
     * ErrorStore.
     */
    private void recreateSummaries(StdfDataStore dataStore, boolean bytesSkipped,
            LotInsertion lotInsertion, ErrorStore errors){
        if(bytesSkipped){
            ValidationError error = new ValidationError("Did not automatically recreate summaries even though option is set because corrupt bytes were read in file.  These could cause data included in summary records in file to be lost if the summaries are recreated");
            errors.addError(error);
        }else if(dataStore.getTotalPartCount() > lotInsertion.getPartResultCount()){
            ValidationError error = new ValidationError("Did not automatically recreate summaries even though option is set because the PCR summary records indicated that more parts were tested than were seen in the file.  This could indicate partial datalogging, and recreating the summary records would cause data to be lost since the recreated summaries would only include the datalogged parts. ");
            errors.addError(error);
        }else{
            dataStore.recreateSummaries(true);
        }

    }
}
