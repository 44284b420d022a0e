package spry.ext.aehr;

import java.util.ArrayList;
import java.util.List;

/**
 * A device under test of the AEHR report (AbtsReportData element), at a column and row of the board.
 */
public class DUT {
	private short col;
	private short row;
	private String idStr = null;
	private Boolean deviceMask = null;
	private String socketStatus = null;
	private String totalGoodTime = null;
	private Boolean untested = null;
	private String aBin = null;
	private List<String> rBins = null;
	private int nBin = Short.MIN_VALUE; // no bin
	private PassFail passFail = null;

	public DUT(short col, short row) {
		this.col = col;
		this.row = row;
	}

	public short getCol() {
		return col;
	}

	public short getRow() {
		return row;
	}

	/**
	 * @return the prefix for the keys of the DUT's DTRs: (col_row)
	 */
	public String getIdStr() {
		if (idStr == null) {
			idStr = String.format("(%d_%d)", col, row);
		}
		return idStr;
	}

	public Boolean isDeviceMask() {
		return deviceMask;
	}

	public void setDeviceMask(Boolean deviceMask) {
		this.deviceMask = deviceMask;
	}

	public String getSocketStatus() {
		return socketStatus;
	}

	public void setSocketStatus(String socketStatus) {
		this.socketStatus = socketStatus;
	}

	public String getTotalGoodTime() {
		return totalGoodTime;
	}

	public void setTotalGoodTime(String totalGoodTime) {
		this.totalGoodTime = totalGoodTime;
	}

	public Boolean isUntested() {
		return untested;
	}

	public void setUntested(Boolean untested) {
		this.untested = untested;
	}

	public String getABin() {
		return aBin;
	}

	public void setABin(String aBin) {
		this.aBin = aBin;
	}

	public void addRBin(String rBin) {
		if (rBins == null) {
			rBins = new ArrayList<String>();
		}
		rBins.add(rBin);
	}

	/**
	 * @return the rBins, null if none were read
	 */
	public List<String> getRBins() {
		return rBins;
	}

	/**
	 * @return the bin number, -32768 if none was read
	 */
	public int getNBin() {
		return nBin;
	}

	public void setNBin(int nBin) {
		this.nBin = nBin;
	}

	public PassFail getPassFail() {
		return passFail;
	}

	public void setPassFail(PassFail passFail) {
		this.passFail = passFail;
	}
}
