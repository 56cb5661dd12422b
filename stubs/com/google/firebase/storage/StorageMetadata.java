/* Stand-in for the cloud storage service (not served): objects (bytes and metadata) live in memory. */
package com.google.firebase.storage;

/**
 * Holds only the content disposition, unlike Firebase's fuller metadata.
 */
public class StorageMetadata {
    private final String contentDisposition;

    private StorageMetadata(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public static class Builder {
        private String contentDisposition;

        public Builder setContentDisposition(String contentDisposition) {
            this.contentDisposition = contentDisposition;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentDisposition);
        }
    }
}
