// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage), not the real library.
package com.google.firebase.storage;

import java.io.File;

/**
 * One storage for the process. The bucket is a local folder (java.io.tmpdir/firebase-storage),
 * so an upload lands there under its remote path and can be read back from it.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final File bucketRoot;

    private FirebaseStorage(File bucketRoot) {
        this.bucketRoot = bucketRoot;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
        }
        return instance;
    }

    /**
     * The root of the bucket; child() walks down from it.
     */
    public StorageReference getReference() {
        return new StorageReference(bucketRoot, "");
    }
}
