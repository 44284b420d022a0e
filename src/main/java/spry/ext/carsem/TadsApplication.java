/*
 * Watches a staging directory and runs each file that arrives through a TadsStdfProcessor. It
 * writes one xlsx report per contained entry into the log directory, then moves the source file to
 * the good or invalid directory. main parses the arguments and builds the application from either
 * a database string or a config file. init sets transient options, and run restores them once the
 * StdfMonitor returns.
 */
package spry.ext.carsem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.stdf.converter.ConverterSupport;
import spry.stdf.converter.StdfMonitor;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class TadsApplication implements Runnable {
  Logger logger = Logger.getLogger("spry.ext.carsem");

  File stageDir;
  File monitorDir;
  File goodDir;
  File badDir;
  File logDir;

  public static void main(String[] args) {
    String dbStr = null;
    boolean useAdi = false;
    // Five positional arguments are required even when -database is used, because args[4] is
    // always the config file path.
    if (args.length < 5) {
      System.out.println("Usage: spry.ext.carsem.TadsApplication <dir to monitor> <good dir> <invalid dir> <log dir> <config file> [-useadi]");
      System.exit(0);
    }
    if (!ConverterSupport.isLicensed()) {
      System.err.println("You do not have a valid license so TadsApplication will not run.");
      System.exit(3);
    }
    // Scanning starts at index 4, so the config file argument is also checked against the flags. A
    // repeated -database keeps the last value, and a trailing -database with no value leaves dbStr
    // null.
    for (int i = 4; i < args.length; i++) {
      if (args[i].equals("-database")) {
        i++;
        if (i < args.length)
          dbStr = args[i];
      } else if (args[i].equals("-useadi")) {
        useAdi = true;
      }
    }

    TadsApplication app = null;
    // When a database string is given, the config file argument is ignored.
    if (dbStr != null)
      app = new TadsApplication(FileUtils.createDirIfNotPresent(args[0]), FileUtils.createDirIfNotPresent(args[1]),
          FileUtils.createDirIfNotPresent(args[2]), FileUtils.createDirIfNotPresent(args[3]), dbStr);
    else
      app = new TadsApplication(FileUtils.createDirIfNotPresent(args[0]), FileUtils.createDirIfNotPresent(args[1]),
          FileUtils.createDirIfNotPresent(args[2]), FileUtils.createDirIfNotPresent(args[3]), new File(args[4]));

    // useAdi is set before run, so every processor that readFile creates picks it up.
    app.useAdi = useAdi;

    app.run();
  }

  File configFile = null;
  String dbStr = null;
  boolean useAdi = false;
  java.text.DateFormat df = new java.text.SimpleDateFormat("dd-MMM-yy HH:mm:ss");

  public TadsApplication(File stageDir, File goodDir, File badDir, File logDir, String dbStr) {
    init(stageDir, goodDir, badDir, logDir);
    this.dbStr = dbStr;
  }

  public TadsApplication(File stageDir, File goodDir, File badDir, File logDir, File configFile) {
    this.configFile = configFile;
    init(stageDir, goodDir, badDir, logDir);
  }

  private void init(File stageDir, File goodDir, File badDir, File logDir) {
    this.stageDir = stageDir;
    monitorDir = stageDir;
    this.goodDir = goodDir;
    this.badDir = badDir;
    this.logDir = logDir;
    // These options are transient and are restored only after monitor.run returns.
    NewOptionsManager.getInstance().setTransientOption("Include Original Results of Retested Parts in Counts");
    NewOptionsManager.getInstance().unsetTransientOption("Force Superseding of Duplicate Partids");
    NewOptionsManager.getInstance().unsetTransientOption("Force Superseding of Duplicate X/Y Parts");
  }

  @Override
  public void run() {
    StdfMonitor monitor = new StdfMonitor(stageDir.toPath(), null, this::readFile, null);
    monitor.run();
    NewOptionsManager.getInstance().restoreTransientOptions();
  }

  /**
   * Synchronized, so callbacks on one instance process files one at a time.
   */
  private synchronized void readFile(Path p) {
    Date start = new Date();
    boolean failed = false;
    File dest = null;
    System.out.println("Check " + p.toFile().getAbsolutePath() + " " + df.format(start));

    // One input may yield several entries, and each entry gets a fresh processor.
    try (DataFileIterator iter = new DataFileIterator(new DataFile(p.toFile()))) {
      while (iter.hasNext()) {
        Pair<DataFile, InputStream> nextDF = iter.next();

        try {
          TadsStdfProcessor processor = new TadsStdfProcessor(configFile, dbStr);
          processor.setUseAdi(useAdi);
          processor.processFile(nextDF.first, nextDF.second);

          FileOutcome outcome = processor.getFileOutcome();
          // Only the last entry that succeeds sets this, so it does not summarise the whole file.
          failed = (outcome == FileOutcome.Failed);
          File destDir = (outcome != FileOutcome.Failed ? goodDir : badDir);

          String outputName = null;
          // The report name is the source name plus "_", the outcome label and ".xlsx".
          outputName = nextDF.first.getSourceFile().getName() + "_" + outcome.getFileLabel() + ".xlsx";
          File logFile = new File(logDir, outputName);
          logger.info(logFile.getAbsolutePath());
          processor.writeFailureLotFile(logFile);
          processor.writeDbEntry(outputName);

          // Once any entry routes to badDir, dest stays badDir. For example, outcomes good,
          // failed, good send the file to badDir.
          if (dest != badDir)
            dest = destDir;
        }
        catch (Throwable t) {
          // A throwing entry leaves dest unchanged. If every entry throws, dest stays null.
          System.err.println("Error reading " + p.toFile().getName() + ": " + t);
          t.printStackTrace();

        } finally {
          try {
            // Each entry's stream is closed even when processing threw.
            nextDF.second.close();
          } catch (IOException e) {
          }
        }
      }
    }
    try {
      // With no completed entry, the file stays in the staging directory. Otherwise it replaces
      // any same-named file at the destination.
      if (dest != null)
        Files.move(p, new File(dest, p.toFile().getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      System.err.println("Error moving " + p.toFile().getName() + ": " + e);
    }

    Date finish = new Date();
    System.out.println("Finish " + df.format(finish) + " failed: " + failed);

  }

}
