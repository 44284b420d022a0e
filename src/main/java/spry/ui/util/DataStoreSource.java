package spry.ui.util;

import spry.model.RecordBasedDataStore;

/**
 * Something that can tell which data store an action works on.
 */
public interface DataStoreSource {
	RecordBasedDataStore getDataStore();
}
