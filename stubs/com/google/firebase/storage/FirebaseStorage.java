/* Stand-in for the cloud storage service (not served): objects (bytes and metadata) live in memory. */
package com.google.firebase.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    /** The stored objects by path. */
    final Map<String, byte[]> bytes = new ConcurrentHashMap<>();
    final Map<String, StorageMetadata> metadata = new ConcurrentHashMap<>();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    // The retry limits have nothing to limit here: the in-memory store answers at once.
    public void setMaxUploadRetryTimeMillis(long millis) {
    }

    public void setMaxDownloadRetryTimeMillis(long millis) {
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
    }
}
