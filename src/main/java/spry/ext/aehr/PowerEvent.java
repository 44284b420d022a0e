package spry.ext.aehr;

/**
 * A power event of a test step (PowerEvents element and its PowerEventValues).
 * The text form is used as the ALARM_ID of the power PTRs of the parts that refer to the event.
 */
public class PowerEvent {
	private PowerEventType type = null;
	private String time = null;
	private String label = null;
	private int index = -1;

	public PowerEvent() {
		// nothing
	}

	public void setType(PowerEventType type) {
		this.type = type;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(type);
		if (label != null) {
			sb.append(" ").append(label);
		}
		if (time != null) {
			sb.append(" ").append(time);
		}
		return sb.toString();
	}
}
