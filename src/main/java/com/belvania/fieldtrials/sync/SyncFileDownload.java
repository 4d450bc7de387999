/*
 * Downloads missing files for local records on one background thread and, once the space taken by
 * files outside the trial file set reaches the configured limit, deletes device files that no
 * record references and that are not marked. mark() clears the marked names, sets the persisted
 * need-download flag and triggers a pass. trigger() starts run() unless a pass is already running,
 * and run() clears the flag only when every download succeeded. Marked file names persist through
 * Settings. The listener is told about progress on the main thread.
 */
package com.belvania.fieldtrials.sync;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions;
import com.belvania.fieldtrials.backend.db.models.DownloadableFile;
import com.belvania.fieldtrials.backend.db.models.UploadableFile;
import com.belvania.fieldtrials.managers.FileManager;
import com.belvania.fieldtrials.managers.Settings;
import com.belvania.fieldtrials.session.SessionInterface;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.koin.java.KoinJavaComponent;

/**
 * Downloads the files referenced by local records and deletes unused files
 * from the device once the configured space limit is reached.
 */
public class SyncFileDownload implements Runnable {

  public interface Listener {
    void onSyncFileDownloadChanged(
      boolean running,
      int fileNumDone,
      int fileNumToDownload
    );
  }

  private static final String TAG = "SyncFileDownload";

  /**
   * Created lazily by instance().
   */
  private static SyncFileDownload singleton;

  private final Lazy<SessionInterface> session = KoinJavaComponent.inject(SessionInterface.class);

  /**
   * Shared between callers and the worker, guarded by this object's lock, and saved to Settings
   * after each change.
   */
  private final Set<String> markedTempFiles;
  /**
   * One thread runs passes and mark() tasks in submission order, so two passes never overlap.
   */
  private final ExecutorService executor;
  private Listener listener = null;
  private boolean running = false;
  /**
   * Written by the worker during a pass and read by the callback posted to the main thread.
   */
  private int nDownloaded = 0;
  private int nToDownload = 0;

  private SyncFileDownload() {
    markedTempFiles = Settings.getInstance().getMarkedTempFiles();
    executor = Executors.newSingleThreadExecutor();
  }

  /**
   * Marks a file so it's kept when unused files are deleted
   */
  public synchronized void markTempFile(String filename) {
    markedTempFiles.add(filename);
    Settings.getInstance().setMarkedTempFiles(markedTempFiles);
  }

  private synchronized void unmarkTempFiles() {
    markedTempFiles.clear();
    Settings.getInstance().setMarkedTempFiles(markedTempFiles);
  }

  /**
   * Returns a snapshot, so the download pass can use it without holding the lock.
   */
  private synchronized Set<String> copyMarkedTempFiles() {
    return new HashSet<>(markedTempFiles);
  }

  /**
   * Synchronized on the class, so concurrent first calls still create one instance.
   */
  public static synchronized SyncFileDownload instance() {
    if (singleton == null) {
      singleton = new SyncFileDownload();
    }
    return singleton;
  }

  /**
   * set the listener that gets notified
   */
  public void setListener(Listener listener) {
    // A non-null listener gets an immediate notification, so it learns the current state without
    // waiting for the next change.
    this.listener = listener;
    if (listener != null) {
      notifyListener();
    }
  }

  /**
   * running is set before the task is queued, so a second call made before the pass starts is also
   * rejected.
   */
  public synchronized void trigger() {
    LogUtils.i(TAG, "triggered");
    if (running) {
      LogUtils.i(TAG, "already running");
    } else {
      LogUtils.i(TAG, "starting");
      running = true;
      executor.execute(this);
    }
  }

  public void mark() {
    LogUtils.i(TAG, "marking");
    unmarkTempFiles();
    // Only one thread runs tasks, so this task waits for any pass queued earlier. That pass's
    // finally has then reset running, so trigger() starts a fresh pass. Even when the flag cannot
    // be stored, trigger() is still called.
    executor.execute(() -> {
      try {
        Dao.appState.setSyncNeedFileDownload(true);
      } catch (SQLException e) {
        LogUtils.e(TAG, "sql error", e);
      }
      trigger();
    });
  }

  @Override
  public void run() {
    try {
      if (Dao.appState.getSyncNeedFileDownload()) {
        // On a partial failure the flag stays set, so the next trigger() retries the whole pass.
        if (downloadFiles()) {
          LogUtils.i(TAG, "done");
          Dao.appState.setSyncNeedFileDownload(false);
        } else {
          LogUtils.i(TAG, "at least one file failed to download");
        }
      } else {
        LogUtils.i(TAG, "no files to download");
      }
    } catch (SQLException e) {
      LogUtils.e(TAG, "sql error", e);
    } finally {
      // Runs on success and on exceptions, so a failed pass never blocks later triggers.
      synchronized (this) {
        running = false;
      }

      notifyListener();
    }
  }

  /**
   * Returns true only if no download attempt failed. Trial files come from measurement choices,
   * pictures and trial documents. Files waiting for upload and marked files are protected without
   * being trial files.
   */
  private boolean downloadFiles() throws SQLException {
    // Read once per pass. When it is null, requests go out without an Authorization header.
    String authToken = session.getValue().getAuthToken();
    boolean rv = true;

    //get files that exists in local storage
    Set<String> available_files = FileManager.getInstance().listAllFiles();
    //get files that need to be protected
    Set<String> protected_files = copyMarkedTempFiles();

    Iterable<? extends DownloadableFile>[] downloadable_collections =
      new Iterable[]{
        Dao.measurementChoice.queryForAll(),
        Dao.mmPicture.queryForAll(),
        Dao.trialDocument.queryForAll()
      };

    List<UploadableFile>[] uploadable_collections =
      new List[]{
        new ArrayList(),
        new ArrayList()
      };
    Dao.extra.queryFileToUpload(uploadable_collections[0], true);
    Dao.fact.queryFileToUpload(uploadable_collections[1], true);

    //get files that could be protected from deletion
    Set<String> trial_files = new HashSet();
    // Starts from the marked names. Every name added later is kept off the deletion list.
    Set<String> trial_files_with_marked = new HashSet<>(protected_files);

    //fill the list of trial_files
    for (Iterable<? extends DownloadableFile> collection : downloadable_collections) {
      for (DownloadableFile file : collection) {
        String filename = file.getFileName();
        if (!TextUtils.isEmpty(filename)) {
          trial_files.add(filename);
          trial_files_with_marked.add(filename);
        }
      }
    }
    //add files to be uploaded to trial files
    for (List<UploadableFile> collection : uploadable_collections) {
      for (UploadableFile file : collection) {
        String filename = file.getFileName();
        if (!TextUtils.isEmpty(filename)) {
          trial_files_with_marked.add(filename);
        }
      }
    }

    // The setting is in gibibytes. A value of 1 gives 1 × 1024 × 1024 × 1024 = 1,073,741,824
    // bytes.
    long max_downloadable_files_size = Settings.getInstance().getMaxPicturesSpace() * 1024 * 1024 * 1024;
    if (max_downloadable_files_size <= 0) {
      //zero or less means no limit
      max_downloadable_files_size = Long.MAX_VALUE;
    }

    // One filter instance is passed to both queries.
    AbstractModelWithDimensions.ValidRecordFilter visit_filter = new AbstractModelWithDimensions.ValidRecordFilter();
    // Collect additional downloadable files
    List<DownloadableFile> fetched_files = Lists.newArrayList(Iterables.concat(
      Dao.extra.getDownloadableFiles(visit_filter),
      Dao.fact.getDownloadableFiles(visit_filter)
    ));
    //sort files by "lastModified" descending
    Collections.sort(
      fetched_files,
      (o1, o2) -> o2.getLastModified().compareTo(o1.getLastModified())
    );

    //make one list from both
    Iterable<DownloadableFile> downloadable_files = Iterables.concat(
      Iterables.concat(downloadable_collections),
      fetched_files
    );

    OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(60, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .build();
    // The counters restart every pass. The count uses the same URL and missing-or-empty test as
    // the download loop. Files skipped later because of the limit are still counted, so
    // nDownloaded can end below nToDownload.
    nToDownload = 0;
    nDownloaded = 0;
    //counting files to download
    for (DownloadableFile file : downloadable_files) {
      File local_file = file.getOutputFile();
      if (TextUtils.isEmpty(file.getFilePublicURL())) {
        continue;
      }
      if (null == local_file) {
        continue;
      }
      if (local_file.exists() && local_file.isFile() && local_file.length() > 0) {
        continue;
      }

      nToDownload++;
    }

    // Holds the bytes of handled files not in trial_files.
    long free_space = 0;

    // With nothing to download this stays 0, so the limit is never reached and no file is deleted
    // in that pass.
    if (nToDownload > 0) {
      for (DownloadableFile file : downloadable_files) {
        File local_file = file.getOutputFile();
        if (null == local_file) {
          continue;
        }

        //once the space limit is reached, only files of the trials are handled
        if (free_space >= max_downloadable_files_size
          && !trial_files.contains(local_file.getName())) {
          continue;
        }
        String filename = local_file.getName();
        //mark all downloadable files as protected from deletion
        trial_files_with_marked.add(filename);

        //download only if the url is set and the file is missing or empty
        if (!TextUtils.isEmpty(file.getFilePublicURL())
          && !(local_file.exists() && local_file.isFile() && local_file.length() > 0)) {
          //Try to download
          String localFilePublicURL = file.getFilePublicURL();
          if (null == localFilePublicURL) {
            continue;
          }
          Request.Builder builder = new Request.Builder().url(localFilePublicURL);

          // The token is only added for URLs on the application's own server.
          if (authToken != null
            && localFilePublicURL.startsWith(FieldTrialsApplication.getServerURL())) {
            builder.addHeader("Authorization", authToken);
          }

          Request okRequest = builder.get().build();
          ResponseBody body = null;

          try {
            Response response = client.newCall(okRequest).execute();
            body = response.body();

            // Any status other than 200 counts as a failure, and nothing is written.
            if (response.code() == 200 && body != null) {

              BufferedSink bufferedSink = Okio.buffer(Okio.sink(local_file));
              try {
                bufferedSink.writeAll(body.source());
                bufferedSink.close();
              } catch (IOException e) {
                try {
                  bufferedSink.close();
                } catch (IOException ignored) {
                }
                // A partly written file is removed so the next pass sees it as missing. Rethrowing
                // sends control to the outer catch, which records the failure.
                local_file.delete();
                throw e;
              }
              nDownloaded++;
            } else {
              rv = false;
              LogUtils.e(TAG, "error downloading file", new Exception(Integer.toString(response.code())));
            }

          } catch (IOException e) {
            // The pass goes on with the next file. Only the return value reports the failure.
            rv = false;
          } finally {
            // Closed on every path, including errors and non-200 responses.
            if (null != body) {
              body.close();
            }
          }

          // Call onSyncFileDownloadChanged().
          notifyListener();
        }
        //Calculate current space
        if (!trial_files.contains(local_file.getName())) {
          //Add size to free_space storage size,
          // if file is not part of current trial
          if (local_file.exists() && local_file.isFile()) {
            free_space += local_file.length();
          }
        }
      }
    }
    notifyListener();
    //Remove files still in use
    //from list of files in device storage
    available_files.removeAll(trial_files_with_marked);

    // if the space limit is reached delete remaining files
    if (free_space >= max_downloadable_files_size) {
      FileManager.getInstance().deleteAllFiles(available_files);
    }

    return rv;
  }

  /**
   * The callback reads listener, running and the counters when it runs on the main thread, not
   * when it is posted.
   */
  private void notifyListener() {
    // Call it on the main thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      Listener currentListener = listener;
      if (currentListener != null) {
        currentListener.onSyncFileDownloadChanged(running, nDownloaded, nToDownload);
      }
    });
  }
}
