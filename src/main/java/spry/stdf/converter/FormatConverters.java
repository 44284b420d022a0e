/*
 * Keeps one shared registry that maps a lowercase file suffix to a function turning an input file
 * and an output file into a data file and its data store. Built-in readers are registered when the
 * class is first used. Other readers are loaded by class name and are skipped with a warning when
 * loading fails. Lookups and additions lowercase the suffix, so CSV and csv reach the same entry,
 * and an unknown or null suffix gives null.
 */
package spry.stdf.converter;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.input.AtdfReader;
import spry.input.DataFile;
import spry.input.TdtfReader;
import spry.model.DataStore;
import spry.reader.CsvToStdfReader;
import spry.reader.stdf.JsonStdfImporter;
import spry.util.Pair;

public class FormatConverters {
    private static FormatConverters instance = new  FormatConverters();
    private Logger logger = Logger.getLogger("spry.stdf.converter");

    public static FormatConverters getInstance() {
        return instance;
    }

    /**
     * The logger and converters field initializers run before this body, so init can use both.
     */
    private FormatConverters() {
        init();
    }

    private Map<String, BiFunction<File, File, Pair<DataFile, DataStore>>> converters = Maps.newTreeMap();

    public void addConverter(String suffix, BiFunction<File, File, Pair<DataFile, DataStore>> converter) {
        converters.put(suffix.toLowerCase(), converter);
    }

    public BiFunction<File, File, Pair<DataFile, DataStore>> getConverter(String suffix) {
        if (suffix == null)
            return null;
        return converters.get(suffix.toLowerCase());
    }

    private void init() {
        // An IOException from the CSV reader becomes a null result instead of an exception.
        converters.put("csv", (BiFunction<File, File, Pair<DataFile, DataStore>>) (File inp, File outp) -> {
            try {
                return CsvToStdfReader.generateFromCsv(inp, outp);
            } catch (IOException io) {
                return null;
            }
        });

        registerPossibleType("spry.reader.wat.TsmcWatReader", "wat");
        converters.put("json", JsonStdfImporter::createDataFromJson);
        converters.put("tdtf", TdtfReader::createDataFromTdtf);
        registerPossibleType("spry.input.Dta881Reader","dta");
        registerPossibleType("spry.ext.tdkinvensense.WafFileReader", "waf");
        converters.put("atdf", AtdfReader::createDataFromAtdf);
    }

    /**
     * Any failure, including a missing class or one that is not a ConverterSource, is caught and
     * only logged, so that suffix stays unregistered.
     */
    private void registerPossibleType(String className, String suffix) {
        try {
            Class<? extends ConverterSource> cl = (Class<? extends ConverterSource>) Class.forName(className);
            ConverterSource source = cl.newInstance();
            addConverter(suffix, source.getConverter());
        } catch (Throwable t) {
            logger.warning("Could not make converter source from " + className + " for " + suffix);
        }
    }
}
