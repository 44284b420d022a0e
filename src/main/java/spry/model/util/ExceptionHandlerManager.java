package spry.model.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage a list of ExceptionHandlers to allow them to be notified when
 * exceptions occur.
 */
public class ExceptionHandlerManager {
	private static ExceptionHandlerManager instance = null;
	private List<ExceptionHandler> handlers = new ArrayList<ExceptionHandler>();

	public static ExceptionHandlerManager getInstance() {
		if (instance == null)
			instance = new ExceptionHandlerManager();
		return instance;
	}

	private ExceptionHandlerManager() {

	}

	public void addExceptionHandler(ExceptionHandler e) {
		handlers.add(e);
	}

	public void handleException(Throwable e) {
		for (ExceptionHandler handler : handlers) {
			handler.handleException(e);
		}
	}

}
