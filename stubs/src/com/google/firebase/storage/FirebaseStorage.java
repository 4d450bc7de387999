// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage), not the real library.
package com.google.firebase.storage;

/**
 * One storage for the process. The bucket is the stand-in server's file store (stubs/server,
 * PUT stub/storage/{path}): its URL, ending in "/", is the system property {@link #BUCKET_URL},
 * which the tests and the start command set when they start that server.
 */
public class FirebaseStorage {
    /** The system property naming the bucket's URL. */
    public static final String BUCKET_URL = "standin.storage.bucket_url";

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /**
     * The root of the bucket; child() walks down from it.
     */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
