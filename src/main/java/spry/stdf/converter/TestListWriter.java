/*
 * Command-line tool that checks the license and arguments, loads the STDF file named first and
 * writes its test list to the file named second; exit code 1 means license or usage failure, 2 a
 * missing STDF, 3 a directory destination or any exception.
 */
package spry.stdf.converter;

import java.io.File;

import spry.model.DataStoreFactory;
import spry.reader.stdf.StdfDataStore;

public class TestListWriter {
	public static void main(String [] args) {
		if (!ConverterSupport.isLicensed()) {
			System.err.println("You do not have a valid license so TestListWriter will not run.");
			System.exit(1);
		}
		if (args.length < 2) {
			System.out.println("Usage: [File whose tests will be exported] [test file to be written]");
			System.exit(1);
		} 
		
		try {
			File stdf = new File(args[0]);
			if (!stdf.exists()) {
				System.err.println("STDF " + stdf.getAbsolutePath() + " does not exist");
				System.exit(2);
			}
			File dest = new File(args[1]);
			if (dest.isDirectory()) {
				System.err.println("Test export file is a directory.  Please provide the complete file name to use");
				System.exit(3);
			} else {
				// An existing destination is removed first, so the export starts from no prior
				// file.
				if (dest.exists()) {
					dest.delete();
				}
			}
			// Any load or cast failure lands in the catch below and exits with 3.
			StdfDataStore source = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(stdf);
			source.getTestHolder().getTestList().writeToFile(dest);
		} catch (Exception io) {
			io.printStackTrace();
			System.exit(3);
		}
	}
}
