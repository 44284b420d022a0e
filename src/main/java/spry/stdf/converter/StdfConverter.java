/*
 * Command-line entry point for the converter: it parses the arguments, refuses to run without a
 * valid license, limits the reader and model loggers to warnings, makes sure the output options
 * exist, then runs the conversion. Failures map to exit codes: -1 when unlicensed, 4 when out of
 * memory and 6 for any other error. A normal run exits 0 after a short pause.
 */
package spry.stdf.converter;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import spry.model.DataStoreFactory;
import spry.util.NewOptionsManager;

public final class StdfConverter {
    static {
        /* Initialise the data store factory up front */
        DataStoreFactory.getInstance();
    }

    /**
     * Sets both the package logger and a new console handler to minLevel; each call adds another
     * handler to that logger.
     */
    private static void limitLogging(Level minLevel, String pkg) {
        Logger readerLogger = Logger.getLogger(pkg);
        readerLogger.setLevel(minLevel);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(minLevel);
        readerLogger.addHandler(handler);
    }


    public static void main(String[] args) {
        DataFileConverter converter = new DataFileConverter();
        converter.processCommandLine(args,converter);

        if(!ConverterSupport.isLicensed()) {
            System.err.println("You do not have a valid license so StdfConverter will not run.");
            System.exit(-1);
        }

        limitLogging(Level.WARNING, "spry.reader.stdf");
        limitLogging(Level.WARNING, "spry.model");
        NewOptionsManager om = NewOptionsManager.getInstance();
        // Each output option is created only when absent, so an option that is already set is
        // kept.
        if ( om.getOption("CsvOutput") == null ) {
            om.createOption("CsvOutput", "spry.output.CsvOutput", null);
        }
        if ( om.getOption("JSLOutput") == null ) {
            om.createOption("JSLOutput", "spry.output.JSLOutput", null);
        }
        if ( om.getOption("XlsOutput") == null ) {
            om.createOption("XlsOutput", "spry.ui.pro.XlsOutput", null);
        }
        if ( om.getOption("XMLOutput") == null ) {
            om.createOption("XMLOutput", "spry.output.XMLOutput", null);
        }

        try {
          int conversionReturn = converter.runConversion();
          // 3 signals an invalid output directory
          if(conversionReturn==3) {
            converter.invalidOutputDir();
          }
        } catch(OutOfMemoryError e) {
            // System.exit does not return, so on these paths the finally block is never reached
            // and transient options are not restored.
            System.err.println("Conversion ran out of memory");
            System.exit(4);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(6);
        } finally {
            // Reset the option manager
            NewOptionsManager.getInstance().restoreTransientOptions();
        }

        // Pause briefly before exiting
        try {
            Thread.sleep(1000);
        } catch (InterruptedException i) {
            // If we can't sleep, then it doesn't matter
        }

        System.out.println("Finishing");
        System.exit(0);
    }
}
