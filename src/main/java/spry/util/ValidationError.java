/*
 * Holds one error description, which toString returns unchanged.
 */
package spry.util;

public class ValidationError {
	private String desc;
	
	public ValidationError(String d) {
		desc = d;
	}
	@Override
	public String toString() {
		return desc;
	}
}
