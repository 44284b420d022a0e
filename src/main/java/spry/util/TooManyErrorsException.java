package spry.util;

/**
 * Thrown when too many errors have occurred.
 */
public class TooManyErrorsException extends Error {
	public TooManyErrorsException(String s) {
		super(s);
	}

	public TooManyErrorsException() {}

}
