/*
 * Record user whose processRecord and finish both return at once, ignoring every record.
 */
package spry.input;

public class AuditTrailFilter implements RecordUser {

    public void processRecord(DataRecord record, long recordOffsetBytes) {
        return;
    }

    public void finish() {
        return;
    }
}
