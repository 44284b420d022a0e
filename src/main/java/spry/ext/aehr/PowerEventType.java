package spry.ext.aehr;

/**
 * Type of a power supply event (the strPowerEventType attribute of PowerEvents); the constants are the XML text.
 */
public enum PowerEventType {
	OVER_VOLTAGE,
	UNDER_VOLTAGE,
	OVER_CURRENT,
	UNDER_CURRENT;
}
