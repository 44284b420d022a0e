package spry.util;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Logger;

/**
 * <p>This utility class provides an easy method to run another instance of spry from the
 * command line, using the current Java runtime and class path.</p>
 */

public class RemoteProcessRunner {

    /**
     * Run a remote process with the given main class and command line parameters.
     * @param mainClassName the main startup class for the process
     * @param parameters the command line parameters for the process
     * @param log the logger
     * @return false if the process could not be started or exited with 1, true otherwise
     */
    public static boolean runRemoteProcess(String mainClassName, List<String> parameters, java.util.logging.Logger log) throws java.io.IOException, java.lang.InterruptedException {
        List<String> args = com.google.common.collect.Lists.<String>newArrayList();
        String javaHome = System.getProperty("java.home");
        File home = new File(javaHome);
        File bin = new File(home, "bin");
        File javaExe = new File(bin, "java");
        log.fine("Look for javaExe " + javaExe.getAbsolutePath());
        if (javaExe.exists()) {
            args.add(javaExe.getAbsolutePath());
        } else {
            // On Windows the exe is java.exe, make sure it exists
            File javaExeWin = new File(bin, "java.exe");
            if (javaExeWin.exists()) {
                args.add(javaExeWin.getAbsolutePath());
            } else {
                // Fall back to whatever java is on the path
                args.add("java");
                log.info("Could not find " + javaExe.getAbsolutePath() +
                        " or " + javaExeWin.getAbsolutePath());
            }
        }
        args.add("-cp");
        args.add(System.getProperty("java.class.path"));
        args.add(mainClassName);
        args.addAll(parameters);
        log.fine(args.toString());
        // This is so it can access the variables
        final java.util.logging.Logger logger = log;
        // And actually do it
        final ProcessBuilder pb = new ProcessBuilder(args);
        logger.fine(pb.command().toString());
        pb.redirectErrorStream(true);
        Process process = null;
        try {
            process = pb.start();
        } catch (IOException t) {
            File binDir = new File(javaHome, "bin");
            File exe = new File(binDir, "java");
            // replace 0-th element of the list
            args.set(0, exe.getAbsolutePath());
            try {
                process = pb.inheritIO().start();
            } catch (IOException t1) {
                logger.warning(t1.toString());
                logger.info(com.google.common.base.Throwables.getStackTraceAsString(t1));
                logger.info("Args were ");
                logger.info(args.toString());
            }
        }
        if (process == null) {
            log.warning("Still could not start subprocess");
            return false;
        } else {
            final BufferedReader reader =
                    new BufferedReader(new InputStreamReader(
                            process.getInputStream()));
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Skip known noisy JVM warnings
                            if (line.contains("Could not open/create prefs root node")) {
                            } else if (line.contains("WindowsPreferences")) {
                            } else if (line.contains("reflective access")) {
                            } else {
                                logger.info(line);
                            }
                        }
                    } catch (java.io.IOException io) {
                        io.printStackTrace();
                    }
                }
            });
            t.start();
            process.waitFor();
            logger.fine("Exit value was " + process.exitValue());
            if (process.exitValue() == 1) {
                return false;
            } else {
                return true;
            }
        }
    }
}
