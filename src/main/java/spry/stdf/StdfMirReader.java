/*
 * Captures the MIR and MRR records of one data file: readFile hands a fresh instance to
 * DataFileIterator.readOneFile as its RecordUser, and processRecord keeps only those two record
 * types, which the getters return, or null if none was seen.
 */
package spry.stdf;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;

public class StdfMirReader implements RecordUser {

	private MIR mir = null;
	private MRR mrr = null;
	
	public static StdfMirReader readFile(DataFile df) {
		StdfMirReader reader = new StdfMirReader();
		try {
			DataFileIterator.readOneFile(df, reader);
		} catch (StdfMirReader.DoneWithStdfError ds) {
			System.out.println("truncate reading " + df.getName());
		}
		return reader;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		// A later MIR or MRR replaces an earlier one, so the last of each wins.
		if (record instanceof MIR) {
			mir = (MIR) record;
		} 
		else if (record instanceof MRR) {
			mrr = (MRR) record;
		} 
	}

	@Override
	public void finish() {
	}

	public MIR getMir() {
		return mir;
	}

	public MRR getMrr() {
		return mrr;
	}
	
	@SuppressWarnings("serial")
	private static class DoneWithStdfError extends Error {
		public DoneWithStdfError() {
			super();
		}
	}


}
