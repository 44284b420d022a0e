package spry.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Collects the validation errors found in a data file, logging each one as it is added.
 */
public class ErrorStore
{
	private final Logger logger;
	private final List<ValidationError> errors = new ArrayList<ValidationError>();

	/**
	 * @param logger where each added error is logged as a warning; null for no logging
	 */
	public ErrorStore(Logger logger)
	{
		this.logger = logger;
	}

	public void addError(String description)
	{
		addError(new ValidationError(description));
	}

	public void addError(ValidationError error)
	{
		errors.add(error);
		if (logger != null)
		{
			logger.warning(error.toString());
		}
	}

	/** @return the errors, in the order added (the list itself, so callers may add to it) */
	public List<ValidationError> getErrors()
	{
		return errors;
	}
}
