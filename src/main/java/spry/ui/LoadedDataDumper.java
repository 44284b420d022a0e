/*
 * Reads a table file name from the command-line arguments, stores it on a new instance and exits
 * with the status returned by runLoad. Loading the class first runs a static block that obtains
 * the data store factory instance and adds one value to a shared key list.
 */
package spry.ui;

import java.util.List;
import java.util.Vector;

import spry.model.DataStoreFactory;

@Deprecated
/**
 * This class wasn't completed.
 *
 */
public class LoadedDataDumper {
	static private Vector<Long>keys = new Vector<Long>();
	String tableFileName;
	List<String> inputFileNames;
	
	
	
	static {
		// Runs once when the class loads, before main starts, so the factory is obtained even when
		// only the usage text is printed.
		DataStoreFactory.getInstance();		

		keys.add( new Long( 553600027L ));
	}

	public void setInputFileNames(List<String> inputFileNames2) {
	}	
	
	public String getTableFileName() {
		return this.tableFileName;
	}
	
	public void setTableFileName( String value ) {
		this.tableFileName = value ;
	}
	

	public int runLoad(  ) {
	
		// Returns 0, so main ends the process with exit status 0.
		return 0;
	}

	private static void printUsage() {
		System.out.println("Usage: java spry.ui.LoadedDataDumper [switches] ");
		System.out
				.println(" the switches currently available are ");
		System.out
		.println("--tablefile < file name> (table mapping model names to db tables) ");
	}

	

	public static void main(String[] args) {
		// No arguments, or a first argument of --help, prints usage and exits with status 1.
		if (args.length == 0 || args[0].equals("--help")) {
			printUsage();
			System.exit(1);
		}
		String tableFile = null;
		for (int argsIndex = 0; argsIndex < args.length; argsIndex++) {
			if (args[argsIndex].equals("--tablefile")) {
				// Steps past the switch so the next argument becomes the file name; if --tablefile
				// appears more than once, the last value wins.
				argsIndex++;
				tableFile = args[argsIndex];
			} 
		}
		if (tableFile == null ) {
			// Exits with status 3, which sets a missing table file apart from the usage exit of 1.
			System.err.println("Error: No table file provided");
			System.exit( 3 );
		}

		LoadedDataDumper dumper = new LoadedDataDumper();
		dumper.setTableFileName(tableFile);
		int dumpReturn = dumper.runLoad();
		System.exit(dumpReturn);
	}

}
