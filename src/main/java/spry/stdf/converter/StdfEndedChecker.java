/*
 * Checks whether STDF files end with a master results record by counting records as they are read.
 * main builds a fresh callback for each path on the command line, and checkFile passes it every
 * stream the iterator yields. The callback adds file attribute records and master results records
 * to totals shared by all paths. The process exits 0 when the two totals match and 1 when they
 * differ.
 */
package spry.stdf.converter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.StdfUser;
import spry.util.Counter;
import spry.util.Pair;

public class StdfEndedChecker {

	/**
	 * Set once by main and read by checkFile to decide whether to print progress.
	 */
	private static boolean verbose = false;

	public static void main(String args[]) {
		
		final Counter mrrSeen = new Counter();
		final Counter filesRead = new Counter();
		
		if (args.length < 1) {
			System.out.println("Usage: spry.stdf.converter.StdfEndedChecker [-verbose] file1.stdf [file2.stdf...]");
			System.exit(2);
		}
		
		int index=0;
		
		// Only the first argument is tested. With "-verbose" alone, no file is read, both totals
		// stay 0, and the exit code is 0.
		if (args[index].equals("-verbose")) {
			verbose = true;
			index++;
		}
		
		while(index<args.length) {
			File f = new File(args[index++]);
			if(!f.exists()) {
				System.out.println("File " + f.getAbsolutePath() + " does not exist");
				System.exit(3);
			}
			
			// The license is checked again for each path, before anything is read from it.
			if(!ConverterSupport.isLicensed())
			{
				System.err.println("You do not have a valid license so StdfEndedChecker will not run.");
				System.exit(-1);
			}
			
			// Created per path, so the verbose line reports the calls for that path only.
			final Counter processCalls = new Counter();
			
			StdfUser mrrUser = mrrUser(mrrSeen, filesRead, processCalls);
			

			try {
				checkFile(f,mrrUser);
				if(verbose)
					System.out.format("%s process calls %d\n",f.getAbsolutePath(),processCalls.getCount());
			}
			catch(OutOfMemoryError m) {
				m.printStackTrace();
				System.exit(4);
			}
			catch(Throwable t) {
				t.printStackTrace();
				System.exit(6);
			}
		}
		
		if(verbose)				
			System.out.format("Files read %d mrr seen %d\n",
									filesRead.getCount(),
									mrrSeen.getCount());
		
		// Totals are compared, not per-file results. Two files with one FAR each and a single MRR
		// give 2 against 1, so the exit code is 1.
		if(filesRead.getCount() == mrrSeen.getCount()) {
			if(verbose)
				System.out.println("0");
			System.exit(0);
		}
		else {
			if(verbose)
				System.out.println("1");
			System.exit(1);
		}
		
	}
	
	/** The user main reads a file with: FARs and MRRs are counted in the totals, the file ends at its own MRR. */
	public static StdfUser mrrUser(final Counter mrrSeen, final Counter filesRead, final Counter processCalls) {
		final Counter fileMrrSeen = new Counter();
		return new StdfUser() {
			public DataRecord processRecord(int length, short type, short subType, ByteBuffer buffer, long fileOffset) 
			{
				processCalls.increment();
				// 1/20 is the master results record (MRR), 0/10 the file attributes record (FAR)
				if(type==1 && subType==20) {
					mrrSeen.increment();
					fileMrrSeen.increment();
				}
				else if(type==0 && subType==10)
					filesRead.increment();
				return null;
			}

			public boolean isFinished() {
				return fileMrrSeen.getCount()>0L;
			}

			public void finish() {
			}
		};
	}
	
	public static void checkFile(File f, StdfUser user)
	{
		if(verbose)
			System.out.println("Reading " + f.getAbsolutePath());
		
		DataFile df = new DataFile(f);
	
		DataFileIterator iter = new DataFileIterator(df);
		
		while(iter.hasNext()) 
		{
			Pair<DataFile,InputStream> nextDF = iter.next();
			
			// Each stream gets its own reader, but all of them share the one callback and its
			// counters.
			StdfReader reader = new StdfReader();
			reader.setUser(user);
			
			// A failure in one stream is printed and the loop moves on. The finally block closes
			// that stream either way.
			try {
				reader.readFile(nextDF.second(),nextDF.first());
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					nextDF.second().close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		iter.close();
	}
		
}
