package spry.ui.util;

/**
 * An exception whose cause has already been reported to the user; catchers only stop what they were doing.
 */
public class HandledException extends Exception {
	private static final long serialVersionUID = 1L;

	public HandledException(Throwable cause) {
		super(cause);
	}
}
