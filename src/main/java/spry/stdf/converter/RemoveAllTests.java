/*
 * Removes every test from each STDF file named on the command line and rewrites each file in
 * place. main checks the license and requires at least one argument, then calls removeAllTests
 * once per file, so a failure on one file only prints its stack trace before the next file is
 * tried.
 */
package spry.stdf.converter;

import java.io.File;

import spry.model.DataStoreFactory;
import spry.reader.stdf.StdfDataStore;

public class RemoveAllTests {
    /** Loads the file, removes all its tests and saves it in place. */
    public static void removeAllTests(File f) throws Exception {
        if (!f.exists()) {
            System.err.format("%s does not exist\n", f.getAbsolutePath());
            return;
        }
        // If the loaded store is not an StdfDataStore, the cast throws ClassCastException, which
        // main reports for that file.
        StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(f);
        ds.deleteTests(ds.getTestHolder().getTestList().getTests());
        StdfMerger.saveFile(ds);
        System.out.println("done");
    }

    public static void main(String[] args) {
        if (!ConverterSupport.isLicensed()) {
            System.err.println("You do not have a valid license so RemoveAllTests will not run.");
            System.exit(-1);
        }

        if(args.length == 0) {
            System.err.println("RemoveAllTests <STDF 1> [STDF 2] ...");
            System.exit(1);
        }

        for(String input : args) {
            System.out.print(input + "...");
            try {
                removeAllTests(new File(input));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Exits with 0 even when some files failed, because per-file exceptions are only printed.
        System.exit(0);
    }
}
