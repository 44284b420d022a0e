/*
 * Command-line tool that merges STDF files into the first one named: it loads the destination,
 * merges each existing source file into it in argument order, and writes the result back to the
 * destination's path. It turns on the "Merge Wafers When Merging Files" option first and sets it
 * back to its earlier value after saving. Exit code 1 means no license or no arguments, 2 a
 * missing destination or any exception, and 0 success.
 */
package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.StdfDataStore;
import spry.util.ApplicationSettings;
import spry.util.FileUtils;

/**
 * Main program to merge different stdf data stores/files together
 * 
 */
public class StdfMerger {

    static void saveFile(StdfDataStore ds) throws IOException {
        // Only the store's first data file is used, both as the output path and as the file passed
        // to save.
        DataFile df = ds.getDataFile(0);

        OutputStream output = new BufferedOutputStream(new FileOutputStream(df.getSourceFile()));
        // The gzip wrapper goes outside the buffer, so compressed bytes are buffered before they
        // reach the file.
        if (FileUtils.isGzipped(df.getSourceFile())) {
            output = new GZIPOutputStream(output);
        }
        ds.save(output, df);
        // Closing the outermost stream flushes the buffer and, when gzip is used, writes the gzip
        // trailer.
        output.close();

    }

    public static void main(String[] args) {
        if (!ConverterSupport.isLicensed()) {
            System.err.println("You do not have a valid license so StdfMerger will not run.");
            System.exit(1);
        }

        if (args.length < 1) {
            System.out.println("Usage: [File into which others will be merged] <1st to be merged> <2nd to be merged>...");
            System.exit(1);
        }

        try {

            File destFile = new File(args[0]);
            if (!destFile.exists()) {
                System.err.format("%s does not exist\n", destFile.getAbsolutePath());
                System.exit(2);
            }

            // set the necessary options
            Boolean originalMerge = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");

            // This is set before the destination is loaded, so the load and every merge below run
            // with wafer merging on.
            ApplicationSettings.setOptionSafely("Merge Wafers When Merging Files", Boolean.TRUE);

            System.out.println("About to read dest");
            StdfDataStore dest = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(destFile);
            if (dest == null) {
                System.err.println("Dest is null");
            }

            if (args.length >= 1) {

                // The loop starts at index 1 because index 0 is the destination. A missing source
                // is reported and skipped, and the run continues.
                for (int i = 1; i < args.length; i++) {

                    File f = new File(args[i]);

                    if (!f.exists()) {
                        System.err.format("Source file %s does not exist\n", f.getAbsolutePath());
                    } else {
                        System.out.println("About to read source from " + f.getAbsolutePath());

                        RecordBasedDataStore source = DataStoreFactory.getInstance().loadDataFile(f);
                        if (source == null) {
                            System.err.println("Source is null");
                        }
                        dest.mergeDataStore(source, true);

                    }
                }
            } else {
                dest.recreateSummaries(true);

            }

            System.out.println("About to save");
            saveFile(dest);

            // restore original settings
            ApplicationSettings.setOptionSafely("Merge Wafers When Merging Files", originalMerge);

        } catch (Exception io) {
            io.printStackTrace();
            System.exit(2);
        }
        System.exit(0);
    }
}
