package spry.input;

// Marker interface for defined record types.

public interface DefinedRecordType {
}
