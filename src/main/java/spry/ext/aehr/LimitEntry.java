package spry.ext.aehr;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of the POWER_LIMITS user defined field: the limits of a power supply (pin) for a pattern (sequence) of a
 * test step. Row syntax: {@code step,sequence,pin,NAME=value[,NAME=value...]} with names VLL, VLH (voltage low/high)
 * and ILL, ILH (current low/high), e.g. {@code 1,end-of-step reading,PS1,VLL=1.1,VLH=1.3}.
 */
public class LimitEntry {
	Short step = null;
	String sequence = null;
	String pin = null;
	Map<String, Float> tests = new LinkedHashMap<String, Float>();

	public static LimitEntry fromLimitString(String row) {
		LimitEntry entry = new LimitEntry();
		String[] fields = row.split(",");
		entry.step = Short.valueOf(fields[0].trim());
		if (fields.length > 1) {
			entry.sequence = fields[1].trim();
		}
		if (fields.length > 2) {
			entry.pin = fields[2].trim();
		}
		for (int i = 3; i < fields.length; i++) {
			String[] nameValue = fields[i].split("=", 2);
			if (nameValue.length == 2) {
				entry.tests.put(nameValue[0].trim(), Float.valueOf(nameValue[1].trim()));
			}
		}
		return entry;
	}
}
