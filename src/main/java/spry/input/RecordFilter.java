package spry.input;

/**
 * Decides from its header which records a reader keeps; the records it rejects are counted
 * in a {@link SkippedDataRecord}.
 */
public interface RecordFilter {
	public boolean includeRecord(short type, short subType);
}
