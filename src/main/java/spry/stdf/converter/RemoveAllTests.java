package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.reader.stdf.StdfDataStore;
import spry.util.FileUtils;

public class RemoveAllTests {
    private static void saveFile(StdfDataStore ds) throws IOException {
        DataFile df = ds.getDataFile(0);

        OutputStream output = new BufferedOutputStream(new FileOutputStream(df.getSourceFile()));
        if (FileUtils.isGzipped(df.getSourceFile())) {
            output = new GZIPOutputStream(output);
        }
        ds.save(output, df);
        output.close();
    }

    /** Loads the file, removes all its tests and saves it in place. */
    public static void removeAllTests(File f) throws Exception {
        if (!f.exists()) {
            System.err.format("%s does not exist\n", f.getAbsolutePath());
            return;
        }
        StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(f);
        ds.deleteTests(ds.getTestHolder().getTestList().getTests());
        saveFile(ds);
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

        System.exit(0);
    }
}
