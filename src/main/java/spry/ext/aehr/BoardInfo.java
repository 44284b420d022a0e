package spry.ext.aehr;

import spry.reader.stdf.GDR;
import spry.util.StringUtils;

/**
 * A burn-in board of the run (SBdInfo element), written as a "BoardInfo" GDR.
 */
public class BoardInfo {
	private int cm = -1;
	private int cmc = -1;
	private int cmpg = -1;
	private int slotNo = -1;
	private String boardType = null;
	private String serialNumber = null;
	private String partNumber = null;
	private String revision = null;
	private String fwVersion = null;
	private String fwPartNumber = null;
	private String fwRev = null;

	public BoardInfo() {
		// nothing
	}

	public void setCm(int cm) {
		this.cm = cm;
	}

	public void setCmc(int cmc) {
		this.cmc = cmc;
	}

	public void setCmpg(int cmpg) {
		this.cmpg = cmpg;
	}

	public void setSlotNo(int slotNo) {
		this.slotNo = slotNo;
	}

	public void setBoardType(String boardType) {
		this.boardType = boardType;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	public void setFwPartNumber(String fwPartNumber) {
		this.fwPartNumber = fwPartNumber;
	}

	public void setFwRev(String fwRev) {
		this.fwRev = fwRev;
	}

	/**
	 * @return a GDR of "BoardInfo", the slot, CM, CMC and CMPG numbers (I4), then board type, serial number, part
	 * number, revision, firmware version, firmware part number and firmware revision (Cn, empty if not read)
	 */
	public GDR getAsGDR() {
		Object[] values = { "BoardInfo", slotNo, cm, cmc, cmpg, text(boardType), text(serialNumber), text(partNumber),
				text(revision), text(fwVersion), text(fwPartNumber), text(fwRev) };
		GDR gdr = new GDR();
		gdr.setFld_cnt(values.length);
		gdr.setValues(values);
		return gdr;
	}

	private static String text(String value) {
		return StringUtils.emptyIfNull(value);
	}
}
