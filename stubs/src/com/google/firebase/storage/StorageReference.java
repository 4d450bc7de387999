// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage), not the real library.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A path in the bucket of FirebaseStorage (the stand-in server's file store).
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /**
     * Slashes at either end of pathString are dropped, as in the real library.
     */
    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Sends the whole stream to the object at this path (replacing an earlier one), signed with the
     * signed-in Firebase user's ID token as the real library signs it, before it returns; the task is
     * then already complete, failed if the bucket refused or could not be reached.
     * The stream is not closed here.
     */
    public Task<UploadTask.TaskSnapshot> putStream(InputStream stream) {
        TaskCompletionSource<UploadTask.TaskSnapshot> completion = new TaskCompletionSource<>();
        try {
            String bucket = System.getProperty(FirebaseStorage.BUCKET_URL);
            if (bucket == null) throw new IOException("no storage bucket (" + FirebaseStorage.BUCKET_URL + " unset)");
            byte[] bytes = stream.readAllBytes();
            HttpURLConnection connection = (HttpURLConnection) new URL(bucket + path).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) connection.setRequestProperty("Authorization", user.getIdToken(false).getResult().getToken());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status / 100 != 2) throw new IOException("upload of " + path + " refused: HTTP " + status);
            completion.setResult(new UploadTask.TaskSnapshot(bytes.length));
        } catch (IOException | RuntimeException e) {
            completion.setException(e);
        }
        return completion.getTask();
    }
}
