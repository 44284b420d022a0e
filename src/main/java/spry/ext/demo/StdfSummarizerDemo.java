package spry.ext.demo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.StdfReader;
import spry.stdf.StdfSummarizer;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class StdfSummarizerDemo {
	
	/**
	 * Scan one StdfFile and generate output
	 * @param f
	 * @return true if completed successfully
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws TooManyErrorsException 
	 */
	private boolean scanFile(DataFile f) throws IOException, InvalidKeyException, TooManyErrorsException {
		File outputFile = makeOutputFile(f);
		System.out.println("Output file is " + outputFile.getAbsolutePath());
		StdfSummarizer summarizer = new StdfSummarizer(outputFile, true);
		DataFileIterator iter = new DataFileIterator(f);
		// replace with the licensed API key
		StdfReader.setApiKey(new BigInteger("000000000000000000000"));
		
		while (iter.hasNext()) {
			Pair<DataFile, InputStream> nextDF = iter.next();
			
			StdfReader reader = new StdfReader();
			reader.addRecordUser(summarizer);
			try {
				reader.readFile(nextDF.second(), nextDF.first());
			} finally {
				nextDF.second().close();
			}

			summarizer.finish();
		}
		iter.close();

		return true;
	}

	/**
	 * @param f
	 * @return the local name of the file holding the summarizer output
	 */
	private File makeOutputFile (DataFile f) {
		File jsonDir = new File(System.getProperty("java.io.tmpdir"));
		return new File(jsonDir, f.getSourceFile().getName() + ".json");
		// change this to save into a directory if needed
		// If you want more that one summarizer on the same file,
		// add a directory for each summarizer run
	}

	public static void main(String args[]) {
		boolean success = true;
		try {
			StdfSummarizerDemo scanner = new StdfSummarizerDemo();
			for (String fileName:args) {
				File f = new File(fileName);
				if (f.exists()) {
					scanner.scanFile(new DataFile(f));
				} else {
					System.err.println(f.getAbsolutePath() + " does not exist");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			success = false;
		} finally {
			System.exit(success?0:1);
		}
	}
}
