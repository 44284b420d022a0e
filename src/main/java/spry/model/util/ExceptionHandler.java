package spry.model.util;

public interface ExceptionHandler {
    /**
     * Handles the exception.
     *
     * @param e The exception which was thrown.
     */
    void handleException(Throwable e);
}
