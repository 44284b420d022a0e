/*
 * Lets a saver decide, record by record, whether a record is included.
 */
package spry.input;

public abstract interface SaverExcludeFilter {
	public abstract boolean includeRecord(DataRecord record);
}
