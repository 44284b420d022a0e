/*
 * Walks the STDF data behind one DataFile and hands out one open stream per file: a plain STDF
 * file gives a single stream, and a zip gives one per matching STDF entry, gunzipped when the
 * entry name ends in gz. The constructor runs first(), which fills either usableFiles or
 * usableZipEntries, or sets done. Each hasNext() removes the next item, opens its stream and
 * stores it in lastDataFile and nextIs, and next() only returns that stored pair. So hasNext()
 * must be called exactly once before each next(), the caller closes each stream, and close()
 * releases the zip.
 */
package spry.input;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import spry.model.DataStoreFactory;
import spry.reader.stdf.StdfReader;
import spry.util.FileUtils;
import spry.util.Pair;

/**
 * Class to enumerate and keep track of all the individual STDF files
 * in a group of data
 */
public class DataFileIterator implements Iterator<Pair<DataFile,InputStream>>,Closeable {
    private DataFile dataFile;
    private boolean done=false;
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("spry.input");
    private List<ZipEntry> usableZipEntries=null;
    private List<File> usableFiles=null;
    private Map<String,DataFile> entryDataFiles=null;
    private DataFile lastDataFile=null;
    private InputStream nextIs=null;
    private ZipFile zip=null;
    /**
     * Records whether first() had already ended iteration by the time the constructor finished.
     */
    boolean firstFailed=true;
    
    /**
     * Feeds every stream the iterator yields to a fresh StdfReader carrying the given user and
     * closes each stream afterwards. A read that throws is logged and skipped, and the result is
     * true only when at least one file was read without an exception.
     */
    public static boolean readOneFile(DataFile f,RecordUser user){
    	DataFileIterator iter=new DataFileIterator(f);
    	int filesRead=0;
        while(iter.hasNext()){
            Pair<DataFile,InputStream>nextDF=iter.next();
            StdfReader reader=new StdfReader();
            reader.addRecordUser(user);
            try {
				reader.readFile(nextDF.second(),nextDF.first());
				filesRead++;
			} catch (Exception io) {
				logger.warning(io.toString());
				logger.info(Throwables.getStackTraceAsString(io));
			}
            finally{
            	if(nextDF.second!=null){
            		try {
						nextDF.second().close();
					} catch (IOException e) {
						logger.warning(e.toString());
					}
            	}
            }
        }
        iter.close();
        if(filesRead>0)return true;
        else return false;
    }

    public DataFileIterator(DataFile df){
        this.dataFile=df;
        first();
        firstFailed=done;
    }

    @Override
    public boolean hasNext(){
        if(done)return false;
        // The single plain file is opened on the first call; because it is removed from the list,
        // the next call falls through and returns false.
        if(usableFiles!=null && !usableFiles.isEmpty()){
            File nextFile=usableFiles.remove(0);
            try {
                nextIs=DataStoreFactory.openStream(nextFile);
                lastDataFile = dataFile;
            } catch (IOException e) {
                e.printStackTrace();
                nextIs=null;
                // A failure to open ends the iteration here.
                return false;
            }
            return true;
        }
        if(usableZipEntries!=null && !usableZipEntries.isEmpty()){
            ZipEntry zf=usableZipEntries.remove(0);
            // The map is keyed by entry name in first(), so each stream is paired with that
            // entry's own DataFile, which holds the zip path plus the entry name.
            lastDataFile=entryDataFiles.get(zf.getName());
            String entryCurrentSuffix=com.google.common.io.Files.getFileExtension(zf.getName());
            try {
                if(entryCurrentSuffix.equalsIgnoreCase("gz")){
                    nextIs=new GZIPInputStream(zip.getInputStream(zf));
                }else{
                    nextIs=zip.getInputStream(zf);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Both gzip and raw entry streams are wrapped the same way.
            nextIs=new BufferedInputStream(nextIs);
            return true;
        }
        return false;
    }

    @Override
    public Pair<DataFile,InputStream> next(){
    	// Returns whatever the last hasNext() opened. Calling it twice returns the same stream,
    	// and calling it before any hasNext() returns a pair of nulls.
    	return new Pair<>(lastDataFile,nextIs);
    }

    private void first(){
        if(dataFile==null){
        	logger.info("Null data file cannot be loaded");
            done=true;
            return;
        }
        File f=dataFile.getSourceFile();
        String originalSuffix=null;
        // A directory leaves done false but fills no list, so hasNext() simply returns false.
        if(f.isDirectory()){//we cannot read directories
            return;
        }
        // S3 paths skip the local existence check and only need a recognised original extension.
        if(DataStoreFactory.isS3Path(f)){
        	originalSuffix=FileUtils.getOriginalExtension(f);
        	if(originalSuffix==null){
        		done=true;
        	}
        }else{
	        if(!f.exists()){
	        	logger.info("File "+f.getAbsolutePath()+" does not exist");
	            done=true;
	        }else{
	            originalSuffix=FileUtils.getOriginalExtension(f);
	            if(originalSuffix==null){
	                done=true;
	            }
	        }
        }
        if(done)return;
        originalSuffix=originalSuffix.toLowerCase();
        String currentSuffix=com.google.common.io.Files.getFileExtension(f.getName());
        if(currentSuffix.equalsIgnoreCase("zip")){
            try {
                zip = new ZipFile(f);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Collection<ZipEntry> stdfEntries=FileUtils.getZipStdfEntries(zip);
            if(stdfEntries!=null && stdfEntries.size()>0){
                //the requested entry name may use different path separators
                //than the zip entries, so align them
            	String target=dataFile.getStdfFile();
            	// A DataFile built from just a File stores its absolute path here. An absolute
            	// target therefore means the whole zip was requested and every STDF entry is
            	// taken, while a relative one names a single entry.
            	if(target!=null && new File(target).isAbsolute())target=null;//the zip's own path: every entry
                for(ZipEntry nextEntry:stdfEntries){
                    // For example, a target of lot1\a.stdf checked against an entry named
                    // lot1/a.stdf becomes lot1/a.stdf and then matches.
                    if(target!=null && nextEntry.getName().contains("/") && !target.contains("/")  && target.contains("\\")){
                        target=target.replaceAll("\\\\", "\\/");
                    }else if(target!=null && nextEntry.getName().contains("\\") && !target.contains("\\")  && target.contains("/")){
                        target=target.replaceAll("\\/", "\\\\");
                    }
                    if(target!=null && !nextEntry.getName().equals(target))continue;
                    	DataFile entryDataFile=new DataFile(f);
                        entryDataFile.setStdfFile(nextEntry.getName());
                        if(entryDataFiles==null)entryDataFiles=new HashMap<String,DataFile>();
                        entryDataFiles.put(nextEntry.getName(), entryDataFile);
                        String entryOriginalSuffix = FileUtils.getOriginalExtension(nextEntry.getName(), null);
                        // An entry with no recognised original extension still gets a map entry
                        // but is not queued, so it is never opened.
                        if(entryOriginalSuffix==null)continue;
                        if(usableZipEntries==null)usableZipEntries=new ArrayList<ZipEntry>();
                        usableZipEntries.add(nextEntry);
                }
                // Returning here leaves done false; if no entry matched, both lists stay empty or
                // null and hasNext() returns false.
                return;
            }else{
            	logger.info("Zip file "+f.getAbsolutePath()+ " did not contain any STDF files");
            }
        }else if(StdfReader.isStdfSuffix(originalSuffix)){
        	// A non-zip file with an STDF suffix becomes a one-item list for hasNext() to open.
        	usableFiles=Lists.newArrayList();
        	usableFiles.add(f);
        }else{
        	logger.info("Cannot load unknown file type "+originalSuffix);
        	done=true;
        }
    }

	@Override
	public void close() {
		// Only the zip is held open here; the streams handed out are closed by their callers.
		if(zip!=null){
	    	try{zip.close();zip=null;}catch(IOException e){}
	    }
	}
}
