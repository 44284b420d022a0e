package spry.stdf.converter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

import spry.stdf.StdfFileFilter;

public class StdfMonitor  {
	private Path watchDir;
	private Function<Path,Boolean> processFunc;
	private FileFilter filter=new StdfFileFilter();
	private boolean readStop=false;
	/**
	 * called when a new or modified file is found unlocked and ready to be read
	 */
	private Consumer<Path> readFile;
	private Consumer<Path> fileDeleted;
	private Set<Path> watchedDirs=Sets.newTreeSet() ;
	/**
	 * Event names are relative to their directory, so the key's directory is needed to rebuild the
	 * full path.
	 */
	Map<WatchKey,File> keyDirs=Maps.newHashMap();
	private WatchService watcher=null;
	private Logger logger=Logger.getLogger("spry.stdf.converter");
	private boolean stopOnEmptyPathList=true;
	private boolean stop=false;
	private final ScheduledExecutorService scheduler =
	    Executors.newScheduledThreadPool(1);
	
	public StdfMonitor(Path dir, Function<Path,Boolean> processFunc,Consumer<Path> createConsumer,Consumer<Path>deleteConsumer) {
		watchDir=dir;
		// The default checkFile passes ready files to createConsumer.
		if(processFunc==null) {
			this.processFunc=this::checkFile;
		}else {
			this.processFunc=processFunc;
		}
		readFile=createConsumer;
		fileDeleted=deleteConsumer;
		init();
	}
	
	public void init() {

		try {
			watcher = FileSystems.getDefault().newWatchService();
		} catch (IOException io) {
			logger.warning(io.toString());
			io.printStackTrace();
		}
	}
	
	/**
	 * if must stop when no path watched
	 * @return
	 */
	public boolean isStopOnEmptyPathList() {
		return stopOnEmptyPathList;
	}

	/**
	 * needs set to true if want to stop the watcher when all watched
	 * directories removed
	 * @param stopOnEmptyPathList
	 */
	public void setStopOnEmptyPathList(boolean stopOnEmptyPathList) {
		this.stopOnEmptyPathList = stopOnEmptyPathList;
	}

	/**
	 * Registers a directory with the watcher and processes the files
	 * already present in it
	 * @param watchDir directory to watch, ignored if null
	 */
	public void registerDir(Path watchDir ) {
		try {
			if(watchDir==null)return;
			File wf=watchDir.toFile();
			if(!wf.exists()) {
				logger.warning("Cannot watch non-existent path "+watchDir.toAbsolutePath().toString());
				return;
			}
			if(watchedDirs.contains(watchDir)) {
				//Already registered, ignore it				
				return;
			}
			Boolean exitLoop=false;
			// A stop file present at registration is deleted and the directory is not registered,
			// so run() returns at once.
			File stopFile=new File(wf,"stop");
			if(stopFile.exists()) {
				stopFile.delete();
				return;
			}
			watchedDirs.add(watchDir);
			WatchKey key = null;
			// Delete events are only requested when a delete consumer exists.
			if (fileDeleted != null)
				key = watchDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
			else
				key = watchDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_MODIFY);
			keyDirs.put(key,wf);
			//check existing files
			File[] existingFiles=wf.listFiles(filter);
			for(File f:existingFiles) {
				exitLoop=processFunc.apply(f.toPath());
				// A true result, meaning a stop file was read, skips the rest of the existing
				// files.
				if(exitLoop) {					
					return;
				}
			}		
			

		} catch (IOException io) {
			logger.warning(io.toString());
			io.printStackTrace();
		}
	}

	public void run() {
		
		//register the main path first
		registerDir(watchDir);
		if(!watchedDirs.contains(watchDir)) {
			System.out.println("Finish watching");
			return;
		}
		Boolean exitLoop=false;
		while (!exitLoop || this.stop) {

			WatchKey key;
			try {
				// wait for a key to be available
				key = watcher.take();
			} catch (InterruptedException x) {
				System.out.println("Interrupted");
				return;
			}catch(ClosedWatchServiceException se) {
				return;
			}

			for (WatchEvent<?> event : key.pollEvents()) {
				// get event type
				WatchEvent.Kind<?> kind = event.kind();
				// Events were lost; nothing rescans the directory.
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					System.out.println("overflow");
					continue;
				}
					
					WatchEvent<Path> ev = (WatchEvent<Path>) event;
					// get file name
					Path filename = ev.context();
					if (kind == StandardWatchEventKinds.ENTRY_CREATE
							|| kind == StandardWatchEventKinds.ENTRY_MODIFY) {
						
						//create a file from working dir
						File dir=this.keyDirs.get(key);				
					
						boolean toRemove= processFunc.apply(new File(dir,filename.getFileName().toString()).toPath()).booleanValue();
					
						if(!toRemove) continue;
						this.watchedDirs.remove(filename);
						if(stopOnEmptyPathList) {
							exitLoop=true;
							break;
						}						
						
					}else if(kind==StandardWatchEventKinds.ENTRY_DELETE && fileDeleted!=null) {
						// Receives the name relative to the watched directory, not a full path.
						fileDeleted.accept(filename);
					}
				
			}
			// Without reset the key delivers no further events; false means the directory can no
			// longer be watched.
			boolean valid = key.reset();
			if (!valid) {
				System.out.println("not valid");
				break;
			}
		}
		System.out.println("Finish watching");
	}
	
	private void scheduleLaterCheck(Path p) {
		// Rechecks run on the scheduler thread, so readFile can also be called from outside the
		// thread running run().
		Runnable recheck=()->{
			checkFile(p);
		};
		System.out.println("Recheck "+p+" in 30 seconds");
		//schedule to check it again in 30 seconds
		scheduler.schedule(recheck, 30, TimeUnit.SECONDS);
	}
	
	/**Check and try to read the file
	 * by locking.
	 * {@link #readStop} will be set to true if
	 * a file named "stop" read.
	 * @param p file to be read if not locked
	 * @return true if a stop file has been read, false otherwise
	 */
	private Boolean checkFile(Path p) {
		if(readStop) {
			System.out.println("Skip, preparing to exit");
			return Boolean.TRUE;
		}
		
		if(p.toFile().getName().equals("stop")) {
			System.out.println("Read stop");
			readStop=true;
			// Cancels pending rechecks; after this every call returns TRUE without reading
			// anything.
			scheduler.shutdownNow();
			
			// One more delete attempt after 2 seconds, in case the stop file is still held open.
			if(!p.toFile().delete()) {
				try {
					Thread.sleep(2000);
				}catch(InterruptedException ie){}
				p.toFile().delete();
			}

			return Boolean.TRUE;
		}
		FileLock lock=null;
		try {		
			if(p.toFile().isDirectory()) {
				return Boolean.FALSE;
			}
			FileChannel channel=FileChannel.open(p, StandardOpenOption.READ);
			// Shared lock over the whole file; it comes back null when another process holds an
			// overlapping lock, meaning the file is still being written. It is only a probe: lock
			// and channel are closed before readFile runs.
			lock=channel.tryLock(0L, Long.MAX_VALUE, true);
			if(lock==null) {
				System.out.println("File "+p+" is locked, check again in one minute");
				scheduleLaterCheck(p);
				channel.close();
				return Boolean.FALSE;
			}else {
				lock.close();
				channel.close();
				lock=null;
				try {
					readFile.accept(p);
				}catch(Throwable re) {
					logger.warning("Error reading "+p+": "+re);
				}
			}
				
		}catch(NoSuchFileException fie) {
			//possibly processed
			
		}catch(Throwable ff) {
			logger.warning(ff.toString());
			scheduleLaterCheck(p);
		}finally {
			if(lock!=null)
				try {
					lock.release();
				} catch (IOException e) {
				}
		}
		return Boolean.FALSE;
	}
	
	public void endLoop() {
		this.stop=true;
		try {
			// Makes a blocked take() throw ClosedWatchServiceException, which ends run().
			watcher.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}
	
	public boolean watchingPath(Path p) {
		return this.watchedDirs.contains(p);
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}
}
