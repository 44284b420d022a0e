package spry.model.rules;

/**
 * Used as an internal return type, it acts a little bit like a bag that
 * stores the changes needed when we modify a test.
 *
 */
public class TestChanges {
	boolean wafer = false;
	boolean lot = false;
	boolean x = false;
	boolean y = false;
	boolean testSite = false;
	boolean serial = false;

	String newName = null;

	private boolean timeStamp = false;

	public boolean isWafer() {
		return wafer;
	}
	public void setWafer(boolean wafer) {
		this.wafer = wafer;
	}
	public boolean isLot() {
		return lot;
	}
	public void setLot(boolean lot) {
		this.lot = lot;
	}
	public boolean isX() {
		return x;
	}
	public void setX(boolean x) {
		this.x = x;
	}
	public boolean isY() {
		return y;
	}
	public void setY(boolean y) {
		this.y = y;
	}
	public boolean isTestSite() {
		return testSite;
	}
	public void setTestSite(boolean testSite) {
		this.testSite = testSite;
	}
	public boolean isSerial() {
		return serial;
	}
	public void setSerial(boolean serial) {
		this.serial = serial;
	}
	public String getNewName() {
		return newName;
	}
	public void setNewName(String newName) {
		this.newName = newName;
	}

	public boolean isTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(boolean timeStamp) {
		this.timeStamp = timeStamp;
	}
}
