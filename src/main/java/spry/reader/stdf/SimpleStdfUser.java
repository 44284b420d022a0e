package spry.reader.stdf;

import java.nio.ByteBuffer;

import spry.input.DataRecord;

public class SimpleStdfUser implements StdfUser {
	private boolean finished;

	public void finish() {
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean processHeader(final int length, final short type,
			final short subtype) {
		final Class<?> recordClass = StdfRecordTypes.getTypeClass(type, subtype);

		if (recordClass == null)
			return false;

		return true;
	}

	public DataRecord processRecord(final int length, final short type,
			final short subType, final ByteBuffer buffer, final long fileOffset) {
		DataRecord record = null;
		switch (type) {
		case 0: // file information records
			switch (subType) {
			case 10: // File attributes
				record = new FAR();
				break;
			case 20: // Audit Trail
				record = new ATR();
				break;
			case 30: // Version update
				record = new VUR();
				break;
			}
			break;
		case 1: // lot information records
			switch (subType) {
			case 10: // Master info
				record = new MIR();
				break;
			case 20: // Master Results
				record = new MRR();
				finished = true;
				break;
			case 30: // part count
				record = new PCR();
				break;
			case 40: // hardware bin
				record = new HBR();
				break;
			case 50: // software bin
				record = new SBR();
				break;
			case 60: // pin map
				record = new PMR();
				break;
			case 62: // pin group
				record = new PGR();
				break;
			case 63: // pin list
				record = new PLR();
				break;
			case 70: // retest info
				record = new RDR();
				break;
			case 80: // site description
				record = new SDR();
				break;
			case 90: // pattern info
				record = new PSR();
				break;
			}
			break;
		case 2: // wafer records
			switch (subType) {
			case 10: // Begin wafer info
				record = new WIR();
				break;
			case 20: // End wafer info
				record = new WRR();
				break;
			case 30: // wafer configuration
				record = new WCR();
				break;
			}
			break;
		case 5: // part records
			switch (subType) {
			case 10: // part information
				record = new PIR();
				break;
			case 20: // part results
				record = new PRR();
				break;
			}
			break;
		case 10: // test summary records
			switch (subType) {
			case 30: // test synopsis
				record = new TSR();
				break;
			}
			break;
		case 15: // test execution records
			switch (subType) {
			case 10: // Parametric Test
				record = new PTR();
				break;
			case 15: // multiple results
				record = new MPR();
				break;
			case 20: // functional results
				record = new FTR();
				break;
			case 30: // scan test
				record = new STR();
				break;
			}
			break;
		case 20: // program section records
			switch (subType) {
			case 10: // begin program section
				record = new BPS();
				break;
			case 20: // end program section
				record = new EPS();
				break;
			}
			break;
		case 50: // generic records
			switch (subType) {
			case 10: // Generic data
				record = new GDR();
				break;
			case 30: // Text data
				record = new DTR();
				break;
			}
			break;
		}
		if (record != null)
			record.readRecord(buffer);
		return record;
	}

}
