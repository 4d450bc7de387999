/*
 * Keeps the app's photos and documents in two app-specific external directories: Pictures for
 * images and Documents for everything else. It names, creates, looks up, lists and deletes files
 * there. Every new file goes through createFile, which registers the name with SyncFileDownload as
 * temporary before creating it in the directory picked by ensureDir. New names carry a
 * 32-hex-digit UUID, and copied documents also carry a timestamp, so repeated imports of the same
 * source get distinct names. Picked content URIs are copied byte for byte into Documents by copy,
 * and failures are logged and returned as null.
 */
package com.belvania.fieldtrials.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.google.common.io.Files;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.sync.SyncFileDownload;
import com.belvania.fieldtrials.utils.DateUtils;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.UIUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class FileManager {
    private static final String TAG = "FileManager";

    private static final String contentUri = "content";

    private static FileManager instance;

    /**
     * Created on the first call, and every later call returns that same instance; the class keeps
     * no per-instance state.
     */
    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }


    /**
     * createImageFileUI checks this before making a photo file, and any state other than mounted,
     * including read-only, counts as not writable.
     */
    private boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static final String IMAGE_FILENAME_FORMAT = "image_%s_%s.jpg";
    private static final String DEFAULT_MIME_TYPE = "image/jpeg";

    /**
     * Unlike createImageFileUI, this throws IOException to its caller; the UUID keeps names apart
     * even when two photos share a timestamp.
     */
    private File createImageFile() throws IOException {
        String timeStamp = DateUtils.FILENAME_TIMESTAMP_DATE_FORMAT.format(new Date());
        String uniqueId = UUID.randomUUID().toString().replace("-", "");
        String imageFileName = String.format(IMAGE_FILENAME_FORMAT, timeStamp, uniqueId);
        return createFile(Environment.DIRECTORY_PICTURES, imageFileName);
    }

    /**
     * Keeps the base name and extension of orig and inserts a UUID, so /x/photo.jpg becomes
     * photo_<32 hex digits>.jpg in Pictures; orig itself is not read.
     */
    public File createTempImageFile(File orig) throws IOException {
        String imageFileName = uniqueFileNameFrom(orig.getPath());
        return createFile(Environment.DIRECTORY_PICTURES, imageFileName);
    }

    public File getFile(String fileName) {
        // choose the directory by file extension
        String extension = Files.getFileExtension(fileName).toLowerCase();
        // The whole lowercased extension must match, so photo.JPG and a.jpeg go to Pictures, while
        // report.pdf and a name with no extension go to Documents. Only a path is built; nothing
        // is created or checked.
        return extension.matches("jpe?g|png") ?
                getImageFile(fileName) : getDocumentFile(fileName);
    }

    public File getImageFile(String name) {
        return new File(ensureDir(Environment.DIRECTORY_PICTURES), name);
    }

    public File getDocumentFile(String name) {
        return new File(ensureDir(Environment.DIRECTORY_DOCUMENTS), name);
    }

    public File getImageFileIfExists(String name) {
        return getFileIfExists(Environment.DIRECTORY_PICTURES, name);
    }

    public File getDocumentFileIfExists(String name) {
        return getFileIfExists(Environment.DIRECTORY_DOCUMENTS, name);
    }

    /**
     * Returns null for a null or empty name, a missing entry, or a directory of that name, so
     * callers only get regular files that already exist.
     */
    private File getFileIfExists(String directoryType, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        File imageFile = new File(ensureDir(directoryType), name);
        return imageFile.exists() && imageFile.isFile() ? imageFile : null;
    }

    /**
     * The source is opened before the target is named and created, so a URI that can't be opened
     * throws before anything is made in Documents. Any IOException is logged and turned into null.
     */
    public File createDocumentFileFrom(Context context, Uri uri) {
        InputStream stream = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            stream = contentResolver.openInputStream(uri);
            String displayName = getFileName(contentResolver, uri);
            // A display name such as Report.pdf becomes Report_<timestamp>_<uuid>.pdf; without
            // one, the URI's last path segment supplies the base name and extension.
            String filename = displayName == null ?
                    uniqueTimestampedFileNameFrom(uri.getLastPathSegment()) :
                    uniqueTimestampedFileNameFrom(displayName);

            File documentFile = createFile(Environment.DIRECTORY_DOCUMENTS, filename);
            copy(stream, documentFile);
            return documentFile;
        } catch (IOException e) {
            LogUtils.e(TAG, "error creating document file", e);
            return null;
        } finally {
            // copy closes the stream itself; this close covers failures that happen before copy
            // runs, in getFileName or createFile.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, "error closing stream", e);
                }
            }
        }
    }

    /**
     * Only content URIs are queried; any other scheme, a null or empty cursor, or a missing
     * DISPLAY_NAME column yields null.
     */
    private String getFileName(ContentResolver contentResolver, Uri uri) {
        String result = null;
        if (Objects.equals(uri.getScheme(), contentUri)) {
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex != -1) {
                        result = cursor.getString(columnIndex);
                    }
                }
            }
        }
        return result;
    }

    /**
     * When orig has no extension, the result still ends in a dot, because extension is then empty.
     */
    private String uniqueFileNameFrom(String orig) {
        String extension = Files.getFileExtension(orig);
        String filename = Files.getNameWithoutExtension(orig);
        String uniqueId = UUID.randomUUID().toString().replace("-", "");
        return filename + "_" + uniqueId + "." + extension;
    }

    private String uniqueTimestampedFileNameFrom(String orig) {
        String extension = Files.getFileExtension(orig);
        String filename = Files.getNameWithoutExtension(orig);
        String timeStamp = DateUtils.FILENAME_TIMESTAMP_DATE_FORMAT.format(new Date());
        String uniqueId = UUID.randomUUID().toString().replace("-", "");
        return filename + "_" + timeStamp + "_" + uniqueId + "." + extension;
    }

    /**
     * Registers the name with SyncFileDownload before the file exists. If a file of that name is
     * already there, createNewFile leaves it untouched and that existing file is returned.
     */
    private File createFile(String directoryType, String name) throws IOException {
        SyncFileDownload.instance().markTempFile(name);
        File image = new File(ensureDir(directoryType), name);
        image.createNewFile();
        return image;
    }

    /**
     * Takes the first non-null entry from getExternalFilesDirs (entries are null for storage that
     * isn't available) and falls back to the primary app directory when all entries are null.
     * Every path this class builds starts from this result.
     */
    private File ensureDir(String type) {
        Context app = FieldTrialsApplication.getInstance();
        for (File externalFilesDir : ContextCompat.getExternalFilesDirs(app, type)) {
            if (externalFilesDir != null) {
                return externalFilesDir;
            }
        }
        return app.getExternalFilesDir(type);
    }

    /**
     * Merges bare names, not paths, from both directories, so a name present in both appears once;
     * a null from list(), meaning the directory couldn't be read, is skipped.
     */
    public Set<String> listAllFiles() {
        Set<String> allFiles = new HashSet<>();
        String[] mediaFiles = ensureDir(Environment.DIRECTORY_PICTURES).list();
        if (mediaFiles != null) {
            Collections.addAll(allFiles, mediaFiles);
        }

        String[] documentFiles = ensureDir(Environment.DIRECTORY_DOCUMENTS).list();
        if (documentFiles != null) {
            Collections.addAll(allFiles, documentFiles);
        }

        return allFiles;
    }

    /**
     * Each name is tried in both directories; names that aren't found, and deletions that fail,
     * are passed over because delete() results aren't checked.
     */
    public void deleteAllFiles(Set<String> files) {
        deleteMediaFiles(files);
        deleteDocumentFiles(files);
    }

    private void deleteMediaFiles(Set<String> names) {
        File mediaDir = ensureDir(Environment.DIRECTORY_PICTURES);
        for (String name : names) {
            new File(mediaDir, name).delete();
        }
    }

    private void deleteDocumentFiles(Set<String> names) {
        File documentDir = ensureDir(Environment.DIRECTORY_DOCUMENTS);
        for (String name : names) {
            new File(documentDir, name).delete();
        }
    }

    /**
     * Unknown or missing extensions fall back to image/jpeg, so notes.xyz and a name without a dot
     * both report image/jpeg.
     */
    public static String getFileMIMEType(String fileName) {
        String extension = Files.getFileExtension(fileName);
        if (!extension.isEmpty()) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }

        return DEFAULT_MIME_TYPE;
    }

    /** Creates a new image file, showing a toast on failure. Returns null if unsuccessful. */
    public File createImageFileUI(Context ctx) {
        if (!isExternalStorageWritable()) {
            UIUtils.showToast(ctx, R.string.photo_capture_error_external_storage);
            return null;
        }

        try {
            return createImageFile();
        } catch (IOException e) {
            // error occurred while creating the File
            LogUtils.e(TAG, "error creating image file", e);
            UIUtils.showToast(ctx, R.string.photo_capture_error_file);
            return null;
        }
    }

    /**
     * Both streams are closed in finally, including the caller's in, and FileOutputStream
     * truncates dst first; the loop ends when read returns -1 at end of stream.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
        BufferedInputStream input = new BufferedInputStream(in);
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = input.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            input.close();
            out.close();
        }
    }
}
