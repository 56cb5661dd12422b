package io.selvedex.sdk.dataregistry;

import io.selvedex.sdk.store.DataEntry;

/**
 * Told when the entry of a key it listens to is replaced; the old entry is null for a new key.
 */
public interface DataRegistryListener {
    void onDataChanged(DataEntry oldEntry, DataEntry newEntry);
}
