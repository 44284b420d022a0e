/*
 * Rewrites data files in place with record filters given on the command line. Arguments matching
 * the replace pattern become ReplaceFilter objects, and every other argument is taken as an input
 * file that must already exist. Each file gets a reader from DataFileReaderFactory, and the
 * filters are registered on it before a RecordSaver that writes to a ".temp" file beside the
 * input. The temp file takes the original's name only after the original is deleted.
 */
package spry.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.DataFileReaderFactory;
import spry.input.RecordSaver;
import spry.input.ReplaceFilter;
import spry.model.DataStoreFactory;

/**
 * Spry command line data file filtering application.
 * 
 */
public class DataFileFilter {

        File inputFile;

        public void setInputFileName(String inputFileName) {
                inputFile = new File(inputFileName);
        }

        private static void printUsage() {
                System.out.println("Usage: java spry.ui.DataFileFilter [filter] datafile ...");
                System.out.println(" the filter currently available is: ");
                System.out.println("replace in the form --replace:MIR.lot_id=aaa to make the lotid aaa ");
        }

        /**
         * Main driver for DataFileFilter.
         * 
         * @param args
         *                the command line arguments.
         */
        public static void main(String[] args) {
                if (args.length == 0 || args[0].equals("--help")) {
                        printUsage();
                        System.exit(1);
                }
        	DataFileReaderFactory.getInstance();
        	File outputFile = null, inputFile = null;
// Only whole-argument matches count: --replace:MIR.lot_id=aaa yields groups MIR, lot_id and aaa,
// while a value holding spaces or punctuation does not match and is then treated as a file name.
String replaceStr = "--replace:(\\w+)\\.([\\w_]+)=(\\w+)";
        	Pattern replace;
        	replace = Pattern.compile(replaceStr);
        	Matcher replaceMatcher = null;
                ArrayList<ReplaceFilter> filters = new ArrayList<ReplaceFilter>();
                ArrayList<File> inputFiles = new ArrayList<File>();

        	
        	// The label lets a filter argument skip the file handling below.
        	argsIndex:
                for (int argsIndex = 0; argsIndex < args.length; argsIndex++) {
replaceMatcher = replace.matcher(args[argsIndex]);
if (replaceMatcher.matches()) {
if (replaceMatcher.groupCount() == 3) {
        ReplaceFilter filter = new ReplaceFilter ( replaceMatcher.group(1),
                                                 replaceMatcher.group(2),
                                                 replaceMatcher.group(3) );
        filters.add( filter );
}
else {
        System.out.println("Unexpected replace group count "
                + replaceMatcher.groupCount() );
}
continue argsIndex;
}
// Assume that the rest of the arguments are file names.
                        inputFile = new File(args[argsIndex]);
                        // Every file is checked before any is processed, so a missing file ends
                        // the run with status 2 before anything is rewritten.
                        if (!inputFile.exists()) {
        System.err.println("In DataFileFilter input file " + inputFile
                + " does not exist.\n");
        System.exit(2);
}
inputFiles.add(inputFile);
}

for (File file : inputFiles) {
inputFile = file;
// For example, /d/a.dat is written to /d/a.dat.temp.
outputFile = new File(inputFile.getAbsolutePath() +".temp");
DataFileReader reader = DataFileReaderFactory.getInstance()
.getReader(inputFile);

        if (reader == null) {
                System.err.println("Could not find reader for " + inputFile
                                + ", exiting.\n");
                System.exit(3);
        }

        // The filters are registered ahead of the RecordSaver added below.
        for (ReplaceFilter filter : filters ) {
        	reader.addRecordUser(filter);
        }

        try {
OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile)) ;
reader.addRecordUser(new RecordSaver( output));
reader.readFile(new BufferedInputStream( DataStoreFactory.openStream(inputFile)), new DataFile(inputFile));
// Closing flushes the buffered stream, so the temp file is complete before it replaces the
// original.
output.close();
if (inputFile.delete()) outputFile.renameTo(inputFile);
        } catch (Exception e) {
                e.printStackTrace();
        }
        }
        System.exit(0);
}
}
