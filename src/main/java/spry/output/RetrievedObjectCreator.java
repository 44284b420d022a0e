package spry.output;

/**
 * Creates the data object for the next retrieved row.
 */
public interface RetrievedObjectCreator<D> {

	D instantiateNextRow();
}
