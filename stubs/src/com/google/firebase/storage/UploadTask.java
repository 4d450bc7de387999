// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage), not the real library.
package com.google.firebase.storage;

/**
 * Holds the snapshot type of a finished upload (StorageReference.putStream).
 */
public class UploadTask {
    private UploadTask() {
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }
    }
}
