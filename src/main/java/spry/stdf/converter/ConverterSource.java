package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.function.BiFunction;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.RecordUser;
import spry.model.DataStore;
import spry.reader.stdf.ATR;
import spry.reader.stdf.FAR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfDataStoreGenerator;
import spry.util.FileUtils;
import spry.util.Pair;

public interface ConverterSource {
    BiFunction<File, File, Pair<DataFile, DataStore>> getConverter();

    public default void addStdfHeader(RecordUser recordUser) {
        FAR far = new FAR();
        far.setStdf_ver((short) 4);
        far.setCpu_type((short) 2);
        recordUser.processRecord(far, -1);

        ATR atr = new ATR();
        atr.setMod_tim(new Date().getTime() / 1000);
        atr.setCmd_line(this.getClass().toString());
        recordUser.processRecord(atr, -1);
    }

    /**
     * Reads the input with the importer and saves it, with recreated summaries, as the given STDF file, as a file
     * named as the input with an stdf suffix in the given directory, or beside the input if none is given.
     * @return the STDF data file and data store, or null if the input could not be read
     */
    public static Pair<DataFile, DataStore> convertToStdf(File inp, File stdf, DataFileReader importer) {
        String defaultName = FileUtils.getBaseName(inp) + ".stdf";
        if (stdf == null) {
            stdf = new File(inp.getAbsoluteFile().getParentFile(), defaultName);
        } else if (stdf.isDirectory()) {
            stdf = new File(stdf, defaultName);
        }
        DataFile df = new DataFile(stdf);
        StdfDataStore dataStore = StdfDataStoreGenerator.generateFromFile(df, importer);
        try (InputStream is = new FileInputStream(inp)) {
            importer.readFile(is, new DataFile(inp));
            try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf))) {
                dataStore.recreateSummaries(true);
                dataStore.save(outputStream, df);
            }
        } catch (Exception e) {
            System.err.println("Could not make STDF from " + inp + ": " + e);
            return null;
        }
        return new Pair<>(df, dataStore);
    }
}
