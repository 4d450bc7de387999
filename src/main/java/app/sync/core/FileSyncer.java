/*
 * Downloads the files a ManifestSource lists into local storage under a space quota, and deletes
 * local files no longer needed once that quota is reached. trigger() sets the running flag and
 * submits this Runnable to a single-thread executor; run() asks the SyncCallback whether to go on,
 * and onRunResult either starts finishSync, which runs syncFiles, or clears the flag. A set of
 * pending temp-file keys is mirrored to PreferenceSettings under the instance lock, and those keys
 * protect files from deletion. Each download goes to a ".part" file, is checked against the
 * Content-Length, then is renamed or copied into place, with up to three attempts.
 */
package app.sync.core;

import app.download.DownloadableFileModel;
import app.download.ManifestSource;
import app.download.SyncCallback;
import app.media.FileManager;
import app.media.PreferenceSettings;
import com.belvania.fieldtrials.utils.LogUtils;
import auth.AuthOperations;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.collect.Iterables;

import com.belvania.fieldtrials.FieldTrialsApplication;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okio.Okio;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.Unit;
import kotlin.Lazy;
import org.koin.java.KoinJavaComponent;

public class FileSyncer implements Runnable {
    /**
     * Guarded by the instance lock; trigger() sets it, and onRunResult(false) or the finally block
     * of finishSync clears it, so a second trigger() while a sync is queued or running does
     * nothing.
     */
    private boolean running = false;
    /**
     * Reset at the start of each download pass in syncFiles and raised once per successful
     * download.
     */
    private int downloadedCount = 0;
    /**
     * Set by the first pass of syncFiles to the number of resources that have a URL and a missing,
     * non-file or empty destination; zero skips the download pass.
     */
    private int pendingCount = 0;
    /**
     * Resolved lazily through Koin in syncFiles to get the ID token sent with requests to the
     * app's own base URL.
     */
    private final Lazy configProvider = KoinJavaComponent.inject(AuthOperations.class);
    /**
     * Loaded from preferences when the instance is built; resetPending and addPending change it
     * under the lock and write the whole set back each time.
     */
    private final Set<String> pendingKeys = PreferenceSettings.getInstance().getMarkedTempFiles();
    /**
     * One worker thread, so onMarked and sync runs execute one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ManifestSource manifestSource;
    private final SyncCallback syncCallback;


    // Runs on the executor after the pending files were reset
    private void onMarked(){
        // handleError is the error callback; it logs any exception it gets and then calls
        // trigger().
        syncCallback.notifyDone(true, e -> {
            handleError(e);
            return null;
        });
    }

    // Called from notifyOnMain()
    private void onUiTick(){}

    /**
     * Runs on the executor thread; true makes the sync run right here on that thread, false clears
     * running so a later trigger() can start a new run.
     */
    private Unit onRunResult(Boolean res){
        if(res){
            finishSync();
        } else {
            // Same lock as the synchronized methods, so trigger() sees the cleared flag.
            synchronized (FileSyncer.this) {
                running = false;
            }
        }
        return null;
    }

    /**
     * Returns false instead of throwing on any failure, so downloadFile falls back to copyFile; an
     * existing destination is deleted first so the rename has a free target.
     */
    private boolean moveFile(File src, File dst) {
        try {
            if (dst.exists()) {
                if (!dst.delete()) {
                    LogUtils.w("SyncFileDownload", "Failed to delete existing dest before move: " + dst);
                    return false;
                }
            }

            // rename on the same device
            if (src.renameTo(dst)) return true;

            LogUtils.i("SyncFileDownload", "renameTo failed, will try copy for " + dst.getName());
            return false;
        } catch (Throwable t) {
            LogUtils.e("SyncFileDownload", "Move failed " + src + " -> " + dst, t);
            return false;
        }
    }

    /**
     * Copies in 8 KB chunks through Sentry-instrumented streams; both streams are closed in
     * finally whether or not the copy succeeded.
     */
    private boolean copyFile(File src, File dst) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            if (dst.exists() && !dst.delete()) {
                LogUtils.w("SyncFileDownload", "Failed to delete existing dest before copy: " + dst);
                return false;
            }
            in = SentryFileInputStream.Factory.create(new FileInputStream(src), src);
            out = SentryFileOutputStream.Factory.create(new FileOutputStream(dst), dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // Forces the bytes to storage before returning true, because the caller deletes the
            // ".part" source right after.
            out.getFD().sync();
            return true;
        } catch (IOException e) {
            LogUtils.e("SyncFileDownload", "Copy failed " + src + " -> " + dst, e);
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            if (out != null) try { out.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Copy taken under the lock so syncFiles can work on it while addPending keeps changing the
     * live set.
     */
    private synchronized Set<String> snapshotPendingKeys() {
        return new HashSet<>(pendingKeys);
    }

    /**
     * Returns false if any download failed; other work, including the quota cleanup, still
     * happens. Quota accounting only covers files that are not in requiredNow.
     */
    private boolean syncFiles() throws SQLException {
        String token = ((AuthOperations) configProvider.getValue()).getFirebaseIdToken();

        Set<String> localFileNames = FileManager.getInstance().allFileNames();
        Set<String> protectedKeys = snapshotPendingKeys();

        List<DownloadableFileModel> files = manifestSource.getFiles();
        List<String> names = manifestSource.getNames();

        // requiredNow holds names from getFiles and is exempt from the quota; allRequired starts
        // with the pending keys plus every listed name, and no file named in it is ever deleted
        // below.
        Set<String> requiredNow = new HashSet<>();
        Set<String> allRequired = new HashSet<>(protectedKeys);

        for (DownloadableFileModel fm : files) {
            String fn = fm.getName();
            if (!TextUtils.isEmpty(fn)) {
                requiredNow.add(fn);
                allRequired.add(fn);
            }
        }
        for (String n : names) {
            if (!TextUtils.isEmpty(n)) {
                allRequired.add(n);
            }
        }
        // The setting is in gigabytes: 2 gives 2 * 1024^3 = 2,147,483,648 bytes. Zero or less
        // means no limit.
        long maxBytes = PreferenceSettings.getInstance().getMaxPictureSpace() * 1024L * 1024L * 1024L;
        if (maxBytes <= 0) maxBytes = Long.MAX_VALUE;

        // A lazy view over both lists; it is walked twice, once to count and once to download.
        Iterable<DownloadableFileModel> allResources = Iterables.concat(files, manifestSource.getOtherFiles());

        // One client with 60-second connect and read timeouts serves every download in this pass.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        // Counting pass, using the same "needs download" test as the loop below.
        pendingCount = 0;
        for (DownloadableFileModel fm : allResources) {
            File dst = FileManager.getInstance().fileIn(fm.getDirectory(), fm.getName());
            if (!TextUtils.isEmpty(fm.getUrl())
                    && dst != null && (!dst.exists() || !dst.isFile() || dst.length() <= 0)) {
                pendingCount++;
            }
        }

        boolean allOk = true;
        downloadedCount = 0;
        long usedBytes = 0;
        if (pendingCount > 0) {
            // Order matters: usedBytes grows as the loop runs, so once the quota is hit later
            // optional resources are skipped. With a 1 GB quota and optional files of 600 MB and
            // 500 MB, the sum reaches 1100 MB after the second, and every later optional one is
            // skipped and, unless pending or named, becomes eligible for deletion.
            for (DownloadableFileModel fm : allResources) {
                File dst = FileManager.getInstance().fileIn(fm.getDirectory(), fm.getName());
                if (dst == null) continue;

                if (usedBytes >= maxBytes && !requiredNow.contains(dst.getName())) {
                    LogUtils.i("SyncFileDownload", "quota reached, skipping " + dst.getName());
                    continue;
                }
                // Any resource that gets past the quota check is kept, even if its download fails.
                allRequired.add(dst.getName());

                boolean needDownload = !TextUtils.isEmpty(fm.getUrl())
                        && (!dst.exists() || !dst.isFile() || dst.length() <= 0);

                if (needDownload) {
                    String uriString = fm.getUrl();
                    if (uriString == null) continue;

                    Request.Builder b = new Request.Builder().url(uriString);
                    // The token is added only when the URL starts with the application's base URL,
                    // so other hosts never receive it.
                    if (token != null && uriString.startsWith(FieldTrialsApplication.getBaseUrl())) {
                        b.addHeader("Authorization", token);
                    }
                    boolean ok = downloadWithRetry(client, b.get().build(), dst);
                    if (ok) downloadedCount++;
                    else allOk = false;
                    notifyOnMain();
                }

                // Counts every present optional file, whether it was just downloaded or already
                // there.
                if (!requiredNow.contains(dst.getName()) && dst.exists() && dst.isFile()) {
                    usedBytes += dst.length();
                }
            }
        }
        notifyOnMain();

        // What remains are local names no longer required; they are deleted only when the quota
        // was reached, and when no download was needed usedBytes stays 0, so none are deleted.
        localFileNames.removeAll(allRequired);
        if (usedBytes >= maxBytes) {
            FileManager.getInstance().deleteFiles(localFileNames);
        }

        return allOk;
    }

    /**
     * Returns false for a non-200 status, a missing body, a length mismatch or a failed placement,
     * deleting the ".part" file each time; IOExceptions also delete it and are rethrown so
     * downloadWithRetry can count the attempt.
     */
    private boolean downloadFile(OkHttpClient client, Request request, File dst) throws IOException {
        final File tmp = new File(dst.getAbsolutePath() + ".part");
        ensureParentDir(dst);
        try (Response resp = client.newCall(request).execute()) {
            int code = resp.code();
            ResponseBody body = resp.body();
            // Any other status, including 204 or 206, counts as a failure.
            if (code != 200 || body == null) {
                LogUtils.w("SyncFileDownload", "HTTP error for " + dst.getName() + " code=" + code);
                deleteQuietly(tmp, "http error cleanup");
                return false;
            }

            long expected = body.contentLength();
            long written;

            try (okio.BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {
                written = sink.writeAll(body.source());
                sink.flush();
            } catch (IOException writeEx) {
                deleteQuietly(tmp, "io during write");
                throw writeEx;
            }


            // A contentLength of -1 means unknown (for example chunked), so the check is skipped;
            // expected 1000 with 900 written fails.
            if (expected >= 0 && written != expected) {
                LogUtils.w("SyncFileDownload",
                        "Length mismatch for " + dst.getName() + " written=" + written + " expected=" + expected);
                deleteQuietly(tmp, "length mismatch");
                return false;
            }

            // Rename is tried first; if it fails the file is copied and the temp file removed
            // afterwards.
            boolean placed = moveFile(tmp, dst);
            if (!placed) {
                if (!copyFile(tmp, dst)) {
                    LogUtils.w("SyncFileDownload", "Failed to place final file for " + dst.getName());
                    deleteQuietly(tmp, "place final failed");
                    return false;
                }
                deleteQuietly(tmp, "post-copy cleanup");
            }
            return true;

        } catch (IOException ioEx) {
            deleteQuietly(tmp, "io outer");
            throw ioEx;
        }
    }

    /**
     * Tries up to three times, retrying both a false result and an IOException right away with the
     * same Request; returns false after the third failure.
     */
    private boolean downloadWithRetry(OkHttpClient client, Request request, File dst) {
        final int maxAttempts = 3;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // Only changes logging and the early return on the last attempt.
            boolean lastMileCorrection = attempt == maxAttempts;
            LogUtils.i("SyncFileDownload", "Downloading " + dst.getName() + " attempt " + attempt + "/" + maxAttempts);

            try {
                boolean ok = downloadFile(client, request, dst);
                if (ok) {
                    LogUtils.i("SyncFileDownload", "Downloaded " + dst.getName() + " successfully");
                    return true;
                }
                if (!lastMileCorrection) {
                    LogUtils.i("SyncFileDownload", "Retrying " + dst.getName() + " after failure");
                }
            } catch (IOException ioEx) {
                LogUtils.e("SyncFileDownload", "Network error while downloading " + dst.getName() + " (attempt " + attempt + ")", ioEx);
                if (lastMileCorrection) {
                    LogUtils.e("SyncFileDownload", "Giving up on " + dst.getName(), ioEx);
                    return false;
                }
            }
        }
        // Reached when the third attempt returned false without throwing.
        return false;
    }

    /**
     * Never throws, so cleanup cannot hide the error that caused it.
     */
    private void deleteQuietly(File f, String reason) {
        try {
            if (f != null && f.exists()) {
                boolean ok = f.delete();
                if (!ok) {
                    LogUtils.w("SyncFileDownload", "Failed to delete " + f.getAbsolutePath() + " (" + reason + ")");
                }
            }
        } catch (Throwable t) {
            LogUtils.e("SyncFileDownload", "Error deleting " + f.getAbsolutePath() + " (" + reason + ")", t);
        }
    }

    private void ensureParentDir(File f) throws IOException {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            // mkdirs can return false when the directory appeared meanwhile, so isDirectory is
            // checked before failing.
            if (!parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Failed to create parent dir: " + parent);
            }
        }
    }

    /**
     * Calls trigger() whether or not there was an exception; if a sync is already running that
     * call only logs.
     */
    private Unit handleError(Exception e){
        if (e != null) {
            LogUtils.e("SyncFileDownload", "sql error", e);
        }
        trigger();
        return null;
    }

    /**
     * notifyDone(false, ...) is sent only when every download succeeded; running is cleared and
     * the UI notified in finally, even after a SQLException or an unchecked exception.
     */
    private void finishSync() {
        try {
            boolean allOk = syncFiles();
            if (allOk) {
                LogUtils.i("SyncFileDownload", "done");
                syncCallback.notifyDone(false, g -> null);
            } else {
                LogUtils.i("SyncFileDownload", "at least one file failed to download");
            }
        } catch (SQLException e) {
            LogUtils.e("SyncFileDownload", "sql error", e);
        } finally {
            synchronized (FileSyncer.this) {
                running = false;
            }
            notifyOnMain();
        }
    }

    public FileSyncer(ManifestSource manifestSource, SyncCallback syncCallback){
        this.manifestSource = manifestSource;
        this.syncCallback = syncCallback;
    }

    /**
     * The reset happens at once on the caller's thread; onMarked is queued behind any sync already
     * on the executor.
     */
    public void startMarking() {
        LogUtils.i("SyncFileDownload", "marking");
        resetPending();

        executor.execute( () -> {
            onMarked();
        });
    }

    @Override
    public void run() {
        // The callback decides whether files need downloading; its Boolean goes to onRunResult.
        syncCallback.onRun((filesNeedDownload) -> {
            return onRunResult(filesNeedDownload);
        });
    }

    private void notifyOnMain() {
        // Posts to the main looper, so onUiTick always runs on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            onUiTick();
        });
    }

    private synchronized void resetPending() {
        pendingKeys.clear();
        PreferenceSettings.getInstance().setMarkedTempFiles(pendingKeys);
    }

    /**
     * Each added name is written to preferences at once, and syncFiles will not delete a file with
     * that name.
     */
    public synchronized void addPending(String tempFileName) {
        pendingKeys.add(tempFileName);
        PreferenceSettings s = PreferenceSettings.getInstance();
        s.setMarkedTempFiles(pendingKeys);
    }

    /**
     * Checking and setting running under the same lock stops two runs from being queued at once.
     */
    public synchronized void trigger() {
        LogUtils.i("SyncFileDownload", "triggered");
        if (running) {
            LogUtils.i("SyncFileDownload", "already running");
            return;
        }
        LogUtils.i("SyncFileDownload", "starting");
        running = true;
        executor.execute(this);
    }
}
