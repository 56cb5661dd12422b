/* Stand-in for the cloud storage service (not served): objects (bytes and metadata) live in memory. */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = path.isEmpty() ? childPath : path + "/" + childPath;
        return new StorageReference(storage, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.");
    }

    public Task<StorageMetadata> getMetadata() {
        StorageMetadata m = storage.metadata.get(path);
        return m == null ? Tasks.forException(notFound()) : Tasks.forResult(m);
    }

    public UploadTask putBytes(byte[] data, StorageMetadata metadata) {
        storage.bytes.put(path, data.clone());
        storage.metadata.put(path, metadata);
        // Already complete when returned, unlike Firebase, which uploads in the background.
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    /** Fails when the object is larger than maxDownloadSizeBytes, as the buffer would overflow. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] data = storage.bytes.get(path);
        if (data == null) return Tasks.forException(notFound());
        if (data.length > maxDownloadSizeBytes) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN,
                    "the maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(data.clone());
    }

    public Task<StorageMetadata> updateMetadata(StorageMetadata metadata) {
        if (!storage.bytes.containsKey(path)) return Tasks.forException(notFound());
        // Replaces all metadata, unlike Firebase, which changes only fields set.
        storage.metadata.put(path, metadata);
        return Tasks.forResult(metadata);
    }

    public Task<Void> delete() {
        if (storage.bytes.remove(path) == null) return Tasks.forException(notFound());
        storage.metadata.remove(path);
        return Tasks.forResult(null);
    }
}
