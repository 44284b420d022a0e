package spry.stdf;

import java.util.List;

import spry.input.DataRecord;
import spry.reader.stdf.ATR;

	public interface AuditWriter
	{
		/**
		 * Generate an auditing record (such as audit trail or USR) for the list of records 
		 * which are about to be written to STDF file.
		 * @param recordsToWrite
		 */
		public abstract ATR createAuditRecord(List<DataRecord> recordsToWrite);
	}
