/*
 * Converts a JSON input file into an STDF file. It resolves the output path and turns on the
 * option to save all test info in every record. It then reads the JSON into a data store, saves
 * that store to the output file and restores the option to its earlier value.
 */
package spry.reader.stdf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import spry.input.DataFile;
import spry.input.JsonImporter;
import spry.model.DataStore;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * Controller to read a JSON file and write a STDF file.
 */
public class JsonStdfImporter {

    /**
     * Returns the data file and its store, or null if reading or saving throws. stdf may be null,
     * giving the default name relative to the working directory; a directory, giving the default
     * name inside it; or a file path used as given.
     */
    public static Pair<DataFile, DataStore> createDataFromJson(final File inp, File stdf) {
        final String defaultName = FileUtils.getBaseName(inp) + ".stdf";
        if (stdf == null) {
            stdf = new File(defaultName);
        } else if (stdf.isDirectory()) {
            final File outputDir = stdf;
            stdf = new File(outputDir, defaultName);
        }

        // save all test info in every record while converting; the original setting is restored afterwards
        final boolean originalSaveAll = NewOptionsManager.getInstance().optionIsTrue("Save All Test Info In Every Record");
        NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", true);
        final DataFile df = new DataFile(stdf);
        final JsonImporter importer = new JsonImporter();
        final StdfDataStore dataStore = StdfDataStoreGenerator.generateFromFile(df, importer);

        try {
            try (InputStream is = new FileInputStream(inp)) {
                importer.readFile(is, df);
                // Saving starts only after the whole JSON file has been read, and the output
                // stream is closed before the input stream.
                try(BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
                    dataStore.save(outputStream, df);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // The option is restored on the failure path too, so a failed conversion leaves the
            // setting as it was before the call.
            NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", originalSaveAll);
            return null;
        }
        NewOptionsManager.getInstance().setOption("Save All Test Info In Every Record", originalSaveAll);
        return new Pair<DataFile, DataStore>(df, dataStore);
    }
}
