/*
 * Serializes each incoming record to the output stream behind a two-byte length, in the byte order
 * set by the first FAR. Each record passes the FAR check, then every exclude filter, then the
 * optional insertion of a missing WIR, WRR or MRR, then the write loop. Inserted records go back
 * through processRecord, so they are filtered and written just ahead of the record that triggered
 * them. finish must follow the last record for MRR insertion.
 */
package spry.input;

import com.google.common.collect.Lists;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.List;

import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * Simple Record Saver that can be saved into a file.
 * 
 */
public class RecordSaver implements RecordUser {
	private OutputStream output;
	private SaveInfo defaultSaveInfo = new SaveInfo();
	/**
	 * Backing array of buffer; both are replaced together when a record overflows.
	 */
	byte[] rawBuffer = new byte[33000];
	/**
	 * Little-endian until a FAR sets it; kept so a regrown buffer gets the same order.
	 */
	ByteOrder order = ByteOrder.LITTLE_ENDIAN;
	ByteBuffer buffer = ByteBuffer.wrap(rawBuffer);
	boolean farWritten = false;
	private boolean insertWrr = false;
	private boolean insertWir = false;
	private boolean insertMrr = false;
	private boolean wrrSeen = false;
	private boolean wirSeen = false;
	private boolean mrrSeen = false;
	private String waferId = null;
	private short waferHead = 0;
	private long startTime = 0;
	private long testTimes = 0;
	private String sbLot = null;
	private List<SaverExcludeFilter> filters = null;

	public RecordSaver(OutputStream o) {
		this.output = o;
	}

	public void setSaveAllInfo(boolean newValue) {
		defaultSaveInfo.setSaveAllInfo(newValue);
	}

	public void setInsertWrr(boolean value) {
		insertWrr = value;
	}

	public void setInsertWir(boolean value) {
		insertWir = value;
	}

	public void setInsertMrr(boolean value) {
		insertMrr = value;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		processRecord(record, defaultSaveInfo);
	}

	public void processRecord(DataRecord record, SaveInfo saveInfo) {
		if (record instanceof FAR) {
			// Only the first FAR sets the byte order and is written; later ones are dropped before
			// filtering.
			if (farWritten) {
				System.out.println("Skipping original FAR");
				return;
			}
			FAR far = (FAR) record;
			short cpuType = far.getCpu_type();
			if (cpuType == 2) {
				order = ByteOrder.LITTLE_ENDIAN;
			} else {
				order = ByteOrder.BIG_ENDIAN;
			}
			buffer.order(order);
			farWritten = true;
		} else if (!farWritten) {
		}
		// A record is dropped if any one filter rejects it; a FAR that sets the order still counts
		// as written even if filtered out.
		if (filters != null) {
			boolean include = true;
			for (SaverExcludeFilter sf : filters) {
				include = include && sf.includeRecord(record);
			}
			if (!include) {
				return;
			}
		}
		if (record instanceof WRR) {
			wrrSeen = true;
		} else if (insertMrr && record instanceof MRR) {
			mrrSeen = true;
		}
		if (insertWrr || insertWir) {
			if (record instanceof TSR) {
				if (!wrrSeen) {
					insertWrr = false;
					WRR wrr = new WRR();
					wrr.setWafer_id(waferId);
					wrr.setHead_num(waferHead);
					// For example startTime 1000 and testTimes 5000 give a finish time of 1005.
					wrr.setFinish_t(startTime + testTimes / 1000);
					processRecord(wrr, saveInfo);
				}
			} else if (record instanceof PRR) {
				// Sums PRR test times to derive the WRR finish time.
				testTimes += ((PRR) record).getTest_t();
			} else if (record instanceof WIR) {
				WIR wir = (WIR) record;
				waferId = wir.getWafer_id();
				waferHead = wir.getHead_num();
				wirSeen = true;
				insertWir = false;
			} else if (record instanceof MIR) {
				MIR mir = (MIR) record;
				startTime = mir.getStart_t();
				sbLot = mir.getSblot_id();
			} else if (insertWir && record instanceof PIR) {
				// Cleared before the recursive call so only one WIR is synthesized, named after
				// the MIR sublot.
				insertWir = false;
				wirSeen = true;
				WIR wir = new WIR();
				wir.setWafer_id(sbLot);
				wir.setHead_num(((PIR) record).getHead_num());
				waferId = wir.getWafer_id();
				waferHead = wir.getHead_num();
				wir.setStart_t(startTime);
				processRecord(wir, saveInfo);
			}
		}
		boolean fail = true;
		for (int attempts = 0; attempts < 100 && fail; attempts++) {
			try {
				buffer.clear();
				// Reserves the length slot; writeRecord is expected to fill the rest, header
				// included.
				buffer.putShort((short) 0);
				record.writeRecord(saveInfo, buffer);
				Buffer current = buffer;
				// The leading short holds the record length, excluding the 4-byte header
				buffer.putShort(0, (short) (current.position() - 4));
				output.write(rawBuffer, 0, current.position());
				fail = false;
			} catch (BufferOverflowException overflow) {
				// Grows by 1000 bytes and retries, at most 100 attempts; wrap resets the order, so
				// it is set again.
				rawBuffer = new byte[rawBuffer.length + 1000];
				buffer = ByteBuffer.wrap(rawBuffer);
				buffer.order(order);
			} catch (Throwable e) {
				throw new RuntimeException("Failed to write record", e);
			}
		}
	}

	@Override
	public void finish() {
		// Uses a fresh SaveInfo rather than the default one.
		if (insertMrr && !mrrSeen) {
			MRR mrr = new MRR();
			mrr.setFinishDate(new Date());
			processRecord(mrr, new SaveInfo());
		}
	}

	public void addFilter(SaverExcludeFilter filter) {
		// Null filters are ignored; the list is created on first use.
		if (filter != null) {
			if (filters == null) {
				filters = Lists.newArrayList();
			}
			filters.add(filter);
		}
	}
}
