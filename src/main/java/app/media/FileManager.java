/*
 * Creates, names, locates, lists and deletes the app's media and document files in the
 * app-specific external Pictures, Movies and Documents directories. Every new file goes through
 * createFile, which first registers the name as pending with the injected FileSyncer, so the
 * camera helpers, picture copies and imported documents are all queued the same way. Directory
 * lookup is shared through externalDirFor, which reads the application context, so directory-based
 * calls need the application to be initialised. Names get a random UUID suffix, and most also get
 * a timestamp, so repeated captures or imports of the same source do not collide.
 */
package app.media;

import app.download.FileNameSource;
import com.belvania.fieldtrials.utils.DateUtils;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.UIUtils;
import app.sync.core.FileSyncer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.belvania.fieldtrials.FieldTrialsApplication;

import com.google.common.io.Files;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.util.Objects;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Used as a process-wide singleton through getInstance, and also exposes its combined file listing
 * as a FileNameSource.
 */
public class FileManager implements FileNameSource {

    private static final String TAG = "FileManager";
    /**
     * Created on the first getInstance call and returned by every later call; there is no locking
     * around the creation.
     */
    private static FileManager instance;
    /**
     * Resolved through Koin on the first createFile call; each name passed to createFile is
     * reported to this syncer as pending.
     */
    private Lazy fileRegistry = KoinJavaComponent.inject(FileSyncer.class);

    private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Keeps the base name and extension and inserts a dash-free random UUID, e.g. "/tmp/leaf.png"
     * becomes "leaf_<32 hex chars>.png". A name with no extension ends in a bare dot, e.g. "notes"
     * becomes "notes_<hex>.".
     */
    private String buildFileName(String originalName) {
        String ext = Files.getFileExtension(originalName);
        UUID uuid = UUID.randomUUID();
        return Files.getNameWithoutExtension(originalName) + "_" + uuid.toString().replace("-", "") + "." + ext;
    }

    /**
     * Like buildFileName but adds the shared filename timestamp before the UUID, e.g. "report.pdf"
     * becomes "report_<timestamp>_<hex>.pdf".
     */
    private String buildTimestampedName(String original) {
        String ext = Files.getFileExtension(original);
        String timestamp = DateUtils.FILENAME_TIMESTAMP_DATE_FORMAT.format(new Date());
        return Files.getNameWithoutExtension(original) + "_" + timestamp + "_" + UUID.randomUUID().toString().replace("-", "") + "." + ext;
    }

    /**
     * Adds the plain file names, not paths, of one directory; an unavailable directory or a failed
     * listing adds nothing rather than failing the whole scan.
     */
    private void addFileNames(Set names, String type) {
        File dir = externalDirFor(type);
        if (null == dir)
            return;

        String[] items = dir.list();
        if (null == items)
            return;

        Collections.addAll(names, items);
    }

    /**
     * Copies in 8 KB chunks until read reports end of stream, and closes both the caller's input
     * stream and the output in the finally block even when a write fails. The output goes through
     * Sentry's file stream wrapper, so the write is recorded by Sentry's file instrumentation.
     */
    public static void copyStream(InputStream inStream, File outputFile) throws IOException {
        BufferedOutputStream outStream = new BufferedOutputStream(
                SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile), outputFile));
        BufferedInputStream inFile = new BufferedInputStream(inStream);
        try {
            byte[] buf = new byte[8192];
            int count;
            while ((count = inFile.read(buf)) > 0) {
                outStream.write(buf, 0, count);
            }
        } finally {
            inFile.close();
            outStream.close();
        }
    }

    /**
     * Registers the name with the syncer before the file exists on disk, then creates it empty.
     * createNewFile's result is not checked, so an existing file of the same name is returned
     * unchanged rather than replaced.
     */
    private File createFile(String type, String name) throws IOException {
        ((FileSyncer) fileRegistry.getValue()).addPending(name);
        File file = new File(externalDirFor(type), name);
        file.createNewFile();
        return file;
    }

    /**
     * Produces names such as "image_<timestamp>_<hex>.jpg" in Pictures; the UUID keeps two shots
     * within the same timestamp distinct.
     */
    private File createImageFile() throws IOException {
        String timestamp = DateUtils.FILENAME_TIMESTAMP_DATE_FORMAT.format(new Date());
        String imageFileName = String.format("image_%s_%s.jpg", timestamp,
                UUID.randomUUID().toString().replace("-", ""));
        return createFile(Environment.DIRECTORY_PICTURES, imageFileName);
    }

    private File createVideoFile() throws IOException {
        String timestamp = DateUtils.FILENAME_TIMESTAMP_DATE_FORMAT.format(new Date());
        String videoFileName = String.format("video_%s_%s.mp4", timestamp,
                UUID.randomUUID().toString().replace("-", ""));
        return createFile(Environment.DIRECTORY_MOVIES, videoFileName);
    }

    /**
     * Deletes each named file from Documents; names that do not exist there are skipped because
     * the result of delete is ignored.
     */
    private void deleteDocuments(Set names) {
        File dir = externalDirFor(Environment.DIRECTORY_DOCUMENTS);
        for (Object name : names) {
            (new File(dir, (String) name)).delete();
        }
    }

    /**
     * Same as deleteDocuments but for the Pictures directory.
     */
    private void deletePictures(Set names) {
        File dir = externalDirFor(Environment.DIRECTORY_PICTURES);
        for (Object name : names) {
            (new File(dir, (String) name)).delete();
        }
    }

    /**
     * Takes the first non-null entry from getExternalFilesDirs, where the primary volume comes
     * first, and otherwise falls back to getExternalFilesDir, which can still be null when no
     * external storage is available.
     */
    private File externalDirFor(String type) {
        Context context = FieldTrialsApplication.getAppContext();
        for (File externalDir : ContextCompat.getExternalFilesDirs(context, type)) {
            if (null != externalDir) {
                return externalDir;
            }
        }
        return context.getExternalFilesDir(type);
    }

    /**
     * Returns null for a null or empty name, a missing path or a directory, so callers can treat
     * null as "not stored locally".
     */
    private File existingFile(String type, String filename) {
        if (TextUtils.isEmpty(filename))
            return null;
        File file = new File(externalDirFor(type), filename);
        if (!file.exists() || !file.isFile())
            return null;
        return file;
    }

    /**
     * Looks the extension up in the platform MIME table and falls back to "image/jpeg" when it is
     * unknown or missing, e.g. "a.pdf" gives "application/pdf" while "a" gives "image/jpeg".
     */
    public static String getMimeType(String url) {
        String ext = Files.getFileExtension(url);
        return Objects.requireNonNullElse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext), "image/jpeg");
    }

    /**
     * Only content URIs are queried; for file or other schemes, an empty cursor or a provider
     * without a display-name column the result is null and the caller falls back to the URI's last
     * path segment.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        if (!Objects.equals(uri.getScheme(), "content"))
            return null;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index != -1)
                    return cursor.getString(index);
            }
        }
        return null;
    }

    public static FileManager getInstance() {
        if (null == instance) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Merges the names from Pictures, Documents and Movies; being a set, a name present in two
     * directories appears once.
     */
    public Set allFileNames() {
        Set files = new HashSet();
        addFileNames(files, Environment.DIRECTORY_PICTURES);
        addFileNames(files, Environment.DIRECTORY_DOCUMENTS);
        addFileNames(files, Environment.DIRECTORY_MOVIES);
        return files;
    }

    /**
     * Returns a fresh list copy of allFileNames each time, in no defined order.
     */
    @Override
    public List fileNames() {
        return new ArrayList(allFileNames());
    }

    /**
     * Copies a picked document into the Documents directory under a new timestamped name and
     * returns the copy, or null when opening, creating or copying fails with an IOException. The
     * persistable permission is taken first so the URI stays readable across restarts.
     */
    public File importDocument(Context context, Uri uri) {
        InputStream localIn = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            resolver.takePersistableUriPermission(uri, 0x00000001);
            InputStream remoteIn = resolver.openInputStream(uri);
            localIn = remoteIn;
            String displayName = queryDisplayName(resolver, uri);
            // Prefers the provider's display name so the local copy keeps a readable base name and
            // extension; otherwise the URI's last path segment is used.
            String name = (displayName == null)
                    ? buildTimestampedName(uri.getLastPathSegment())
                    : buildTimestampedName(displayName);
            // The local file is registered as pending before any bytes are copied.
            File file = createFile(Environment.DIRECTORY_DOCUMENTS, name);
            copyStream(remoteIn, file);
            return file;
        } catch (IOException e) {
            LogUtils.e(TAG, "error creating document file", e);
            return null;
        } finally {
            // copyStream already closes this stream on its normal path; this close also covers
            // failures that happen before copyStream runs.
            if (localIn != null) {
                try {
                    localIn.close();
                } catch (IOException exc) {
                    LogUtils.e(TAG, "error closing stream", exc);
                }
            }
        }
    }

    /**
     * Returns null after showing a toast when external storage is not mounted or the file cannot
     * be created, so callers must check for null before launching the camera.
     */
    public File createCameraImageFile(Context context) {
        if (!isExternalStorageMounted()) {
            UIUtils.showToast(context, 0x7f1102a3);
            return null;
        }

        try {
            return createImageFile();
        } catch (IOException ex) {
            LogUtils.e(TAG, "error creating image file", ex);
            UIUtils.showToast(context, 0x7f1102a4);
            return null;
        }
    }

    /**
     * Only the last path segment of the given file is used, e.g. "/cache/crop.png" becomes
     * "crop_<hex>.png" in Pictures.
     */
    public File createPictureFile(File images) throws IOException {
        return createFile(Environment.DIRECTORY_PICTURES, buildFileName(images.getPath()));
    }

    /**
     * Mirrors createCameraImageFile but creates an ".mp4" file in Movies; failures return null
     * after the same toasts.
     */
    public File createCameraVideoFile(Context context) {
        if (!isExternalStorageMounted()) {
            UIUtils.showToast(context, 0x7f1102a3);
            return null;
        }

        try {
            return createVideoFile();
        } catch (IOException ex) {
            LogUtils.e(TAG, "error creating image file", ex);
            UIUtils.showToast(context, 0x7f1102a4);
            return null;
        }
    }

    /**
     * Each name is looked up in both Pictures and Documents; only those two directories are
     * searched.
     */
    public void deleteFiles(Set names) {
        deletePictures(names);
        deleteDocuments(names);
    }

    /**
     * Builds the path only; the file may not exist. Use existingDocumentFile when a presence check
     * is needed.
     */
    public File documentFile(String name) {
        return new File(externalDirFor(Environment.DIRECTORY_DOCUMENTS), name);
    }

    public File existingDocumentFile(String filename) {
        return existingFile(Environment.DIRECTORY_DOCUMENTS, filename);
    }

    /**
     * Chooses the directory from the extension, ignoring case: "jpg", "jpeg" or "png" go to
     * Pictures, "mp4" to Movies, anything else to Documents, e.g. "scan.JPEG" resolves in
     * Pictures. The whole argument is used as the child name under that directory.
     */
    public File fileForExtension(String filePath) {
        String extension = Files.getFileExtension(filePath);
        if (extension.toLowerCase().matches("jpe?g|png"))
            return pictureFile(filePath);
        else if (extension.toLowerCase().matches("mp4")) {
            return videoFile(filePath);
        } else
            return documentFile(filePath);
    }

    /**
     * Resolves a name under any external files directory type without checking that the file
     * exists.
     */
    public File fileIn(String type, String filename) {
        return new File(externalDirFor(type), filename);
    }

    public File pictureFile(String filename) {
        return new File(externalDirFor(Environment.DIRECTORY_PICTURES), filename);
    }

    public File existingPictureFile(String filename) {
        return existingFile(Environment.DIRECTORY_PICTURES, filename);
    }

    public File videoFile(String filename) {
        return new File(externalDirFor(Environment.DIRECTORY_MOVIES), filename);
    }

    public File existingVideoFile(String filename) {
        return existingFile(Environment.DIRECTORY_MOVIES, filename);
    }
}
