// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage), not the real library.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A path in the local bucket of FirebaseStorage.
 */
public class StorageReference {
    private final File bucketRoot;
    private final String path;

    StorageReference(File bucketRoot, String path) {
        this.bucketRoot = bucketRoot;
        this.path = path;
    }

    /**
     * Slashes at either end of pathString are dropped, as in the real library.
     */
    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(bucketRoot, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Copies the whole stream to the object at this path (replacing an earlier one) before it
     * returns; the task is then already complete, failed with the IOException if the copy failed.
     * The stream is not closed here.
     */
    public Task<UploadTask.TaskSnapshot> putStream(InputStream stream) {
        TaskCompletionSource<UploadTask.TaskSnapshot> completion = new TaskCompletionSource<>();
        File target = new File(bucketRoot, path);
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            long transferred = 0;
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    transferred += read;
                }
            }
            completion.setResult(new UploadTask.TaskSnapshot(transferred));
        } catch (IOException e) {
            completion.setException(e);
        }
        return completion.getTask();
    }
}
