/*
 * Starts photo capture and document picking from an Activity or Fragment and turns their results
 * into File callbacks; it also resizes photos and copies EXIF tags. Instances come from with(),
 * cached per host in weak maps, and launch CameraActivity or a GET_CONTENT picker under
 * REQUEST_PHOTO_CAPTURE or REQUEST_FILE. resultListener routes the host's activity results. A
 * captured photo is handed back by path and clears the capture flag kept in Dao.appState. A picked
 * document is copied on one shared background thread and delivered on the main thread.
 * ResizeImageTask scales a photo off the main thread and reports through success or error
 * listeners.
 */
package com.belvania.fieldtrials.managers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.util.Consumer;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.google.common.io.Files;
import com.belvania.fieldtrials.activities.CameraActivity;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.overview.edit.data.ApplicationContextProviderInterface;
import com.belvania.fieldtrials.overview.edit.data.FileManagerInterface;
import com.belvania.fieldtrials.router.ActivityResultListener;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.ExifLocation;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.OnErrorListener;
import com.belvania.fieldtrials.utils.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class MediaProvider {
    private static final String TAG = "MediaProvider";

    /**
     * resultListener tells camera results from picked documents by these codes and ignores every
     * other request code.
     */
    public static final int REQUEST_PHOTO_CAPTURE = 1000;
    public static final int REQUEST_FILE = 1001;

    // EXIF attributes carried over by writeExif
    private static final String[] EXIF_ATTRIBUTES = new String[] {
            "ApertureValue",
            "MaxApertureValue",
            "DateTime",
            "ExposureTime",
            "Flash",
            "FocalLength",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSDateStamp",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSProcessingMethod",
            "GPSTimeStamp",
            "ImageLength",
            "ImageWidth",
            "ISOSpeed",
            "ISOSpeedLatitudeyyy",
            "ISOSpeedLatitudezzz",
            "Make",
            "Model",
            "Orientation",
            "WhiteBalance",
    };

    /**
     * Weak keys let a finished Activity or Fragment be collected together with its provider, while
     * with() hands out one provider per live host.
     */
    private static final WeakHashMap<Activity, MediaProvider> mediaProviderActivityCache = new WeakHashMap<>();
    private static final WeakHashMap<Fragment, MediaProvider> mediaProviderFragmentCache = new WeakHashMap<>();

    /**
     * Runs every copy started by handleFileResult, one at a time in submission order.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private final BaseActivity activity;
    private final Fragment fragment;

    /**
     * fragment is null for Activity hosts; capturePhoto and requestFile use it to decide which
     * host starts the activity and therefore receives the result.
     */
    private MediaProvider(BaseActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * The host activity is read once here and cast to BaseActivity.
     */
    private MediaProvider(Fragment fragment) {
        this((BaseActivity) fragment.getActivity(), fragment);
    }

    public static MediaProvider with(BaseActivity activity) {
        if (!mediaProviderActivityCache.containsKey(activity)) {
            mediaProviderActivityCache.put(activity, new MediaProvider(activity, null));
        }
        return mediaProviderActivityCache.get(activity);
    }

    public static MediaProvider with(Fragment fragment) {
        if (!mediaProviderFragmentCache.containsKey(fragment)) {
            mediaProviderFragmentCache.put(fragment, new MediaProvider(fragment));
        }
        return mediaProviderFragmentCache.get(fragment);
    }

    /**
     * The flag is written before the file is created, so checkPendingCapture reports true until
     * unsetPendingCapture runs.
     */
    public void capturePhotoWithCancelCheck(int maxWidth, int maxHeight, boolean fromGallery) {
        // remember that a capture is in progress
        Dao.appState.runThrowing(() -> Dao.appState.setCapturingPicture(true));
        File photoFile = FileManager.getInstance().createImageFileUI(activity);
        capturePhoto(photoFile, maxWidth, maxHeight, fromGallery);
    }

    /**
     * Uses CameraActivity and REQUEST_PHOTO_CAPTURE, the code resultListener acts on.
     */
    public void capturePhoto(File photoFile, int maxWidth, int maxHeight, boolean fromGallery) {
        capturePhoto(photoFile, maxWidth, maxHeight, fromGallery, new Intent(activity, CameraActivity.class), REQUEST_PHOTO_CAPTURE);
    }

    /**
     * resultListener looks for extra_output_path and extra_from_gallery in the result intent. A
     * caller passing another request code gets no handling from resultListener.
     */
    public void capturePhoto(File photoFile, int maxWidth, int maxHeight, boolean fromGallery, Intent cameraIntent, int requestPhotoCapture) {
        cameraIntent.putExtra("extra_capture_photo", true);
        cameraIntent.putExtra("extra_output_path", photoFile.getAbsolutePath());
        cameraIntent.putExtra("extra_resize_width", maxWidth);
        cameraIntent.putExtra("extra_resize_height", maxHeight);
        cameraIntent.putExtra("extra_from_gallery", fromGallery);

        if (fragment != null) {
            fragment.startActivityForResult(cameraIntent, requestPhotoCapture);
        } else {
            activity.startActivityForResult(cameraIntent, requestPhotoCapture);
        }
    }

    /**
     * An OK photo result with a non-empty output path calls onFile and clears the capture flag.
     * Any other photo result calls onCancelled. An OK document result is copied in the background.
     * A cancelled document pick or an unknown code calls nothing.
     */
    public static ActivityResultListener resultListener(Consumer<File> onFile,
                                                        Consumer<Boolean> onCancelled) {
        return (requestCode, resultCode, data) -> {
            boolean fileReturned = false;
            if (data != null && requestCode == REQUEST_PHOTO_CAPTURE &&
                    resultCode == Activity.RESULT_OK) {
                final String outputPath = data.getStringExtra("extra_output_path");
                if (!TextUtils.isEmpty(outputPath)) {
                    onFile.accept(new File(outputPath));
                    fileReturned = true;

                    // clear the pending capture flag
                    unsetPendingCapture();
                }
            }

            // For example, RESULT_CANCELED with no data arrives here with fileReturned false and
            // calls onCancelled(false). An OK result without a path also lands here, and the
            // capture flag then stays set.
            if (requestCode == REQUEST_PHOTO_CAPTURE && !fileReturned) {
                // capture was cancelled or returned no file
                onCancelled.accept(data != null && data.getBooleanExtra("extra_from_gallery", false));
            }

            if (data != null && requestCode == REQUEST_FILE &&
                    resultCode == Activity.RESULT_OK) {
               handleFileResult(data, onFile);
            }
        };
    }

    /**
     * A result without a URI calls nothing. The copy runs through the Koin-provided
     * FileManagerInterface on the executor thread, and either the file or, after any exception,
     * null is posted to the main thread for onFile.
     */
    private static void handleFileResult(Intent data, final Consumer<File> onFile) {
        if (data.getData() != null) {
            executorService.execute(() -> {
                Lazy<FileManagerInterface> fileManager = KoinJavaComponent.inject(FileManagerInterface.class);
                Lazy<ApplicationContextProviderInterface> mAppCtxProvider = KoinJavaComponent.inject(ApplicationContextProviderInterface.class);

                try {
                    final File file = fileManager.getValue().copyAndGetDocumentFile(
                            mAppCtxProvider.getValue().getApplicationContext(),
                            data.getData());
                    mainThreadHandler.post(() -> onFile.accept(file));
                } catch (Exception e) {
                    LogUtils.e(TAG, "Unable to copy picked document", e);
                    mainThreadHandler.post(() -> onFile.accept(null));
                }
            });
        }
    }

    /**
     * Reads the flag that capturePhotoWithCancelCheck sets, through Dao.appState, and hands it to
     * onAsked.
     */
    public static void checkPendingCapture(Consumer<Boolean> onAsked) {
        Dao.appState.runThrowing(() -> Dao.appState.getCapturingPicture(), onAsked::accept);
    }

    public static void unsetPendingCapture() {
        Dao.appState.runThrowing(() -> Dao.appState.setCapturingPicture(false));
    }

    /**
     * Returns at once; the resize runs as an AsyncTask, and onSuccess or onError is called later
     * on the main thread.
     */
    public void resizeImage(File photoFile, File resizePhotoFile, int maxWidth, int maxHeight, OnSuccessListener<File> onSuccess, OnErrorListener<Exception> onError) {
        LogUtils.i(TAG, String.format("Resizing captured photo %s => %s", photoFile.getName(), resizePhotoFile.getName()));

        new ResizeImageTask(photoFile, resizePhotoFile, maxWidth, maxHeight, onSuccess, onError).execute();
    }

    public ExifInterface readExif(String fileName) throws IOException {
        return new ExifInterface(fileName);
    }

    /**
     * Copies into the file at fileName only the EXIF_ATTRIBUTES present in exif; tags missing from
     * exif keep whatever the target already holds, and saveAttributes writes the result to that
     * file.
     */
    public void writeExif(String fileName, ExifInterface exif) throws IOException {
        ExifInterface newAttrs = new ExifInterface(fileName);
        for (String attr : EXIF_ATTRIBUTES) {
            String value = exif.getAttribute(attr);
            if (value != null) {
                newAttrs.setAttribute(attr, value);
            }
        }
        newAttrs.saveAttributes();
    }

    /**
     * Changes only the in-memory exif. These GPS tags are in EXIF_ATTRIBUTES, so a later writeExif
     * carries them to another file. A null location leaves exif unchanged.
     */
    public void addLocationDataToExif(ExifInterface exif, GeoJSONPoint location) {
        if (location == null) {
            LogUtils.i(TAG, "Unable to determine current location to save in the photo");
            return;
        }

        ExifLocation exifLocation = new ExifLocation(location);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifLocation.getDmsLatitude());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifLocation.getDmsLatitudeRef());
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifLocation.getDmsLongitude());
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifLocation.getDmsLongitudeRef());
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, exifLocation.getAltitude());
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, exifLocation.getAltitudeRef());
    }

    public void requestFile() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/pdf",
                            "text/plain", "text/csv", "text/comma-separated-values", "application/vnd.ms-excel",
                            "application/msword", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    }
        );

        if (fragment != null) {
            fragment.startActivityForResult(i, REQUEST_FILE);
        } else {
            activity.startActivityForResult(i, REQUEST_FILE);
        }
    }


    /**
     * Decodes the whole source, scales it to fit the bounds and writes a JPEG to destFile; the
     * outcome is carried in exception to onPostExecute.
     */
    private static class ResizeImageTask extends AsyncTask<Void, Void, Void> {
        private final File sourceFile;
        private final File destFile;
        private final int width;
        private final int height;
        private final OnSuccessListener<File> onSuccess;
        private final OnErrorListener<Exception> onError;
        /**
         * Set on the background thread and read in onPostExecute, where null means success.
         */
        private Exception exception;

        ResizeImageTask(File sourceFile, File destFile, int width, int height,
                        OnSuccessListener<File> onSuccess, OnErrorListener<Exception> onError) {
            this.sourceFile = sourceFile;
            this.destFile = destFile;
            this.width = width;
            this.height = height;
            this.onSuccess = onSuccess;
            this.onError = onError;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bitmap source = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
            // An undecodable file or a zero-sized bitmap ends the task with an exception, so
            // onError runs.
            if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
                String errorMessage = "Invalid source bitmap: " + sourceFile.getAbsolutePath();
                LogUtils.d(TAG, "error reading image");
                exception = new Exception(errorMessage);
                return null;
            }

            // Landscape and square sources fit width by height, portrait ones height by width.
            // With 1600 by 1200: 4000x3000 gives ratios 0.4 and 0.4, so 1600x1200; 3000x4000 gives
            // 1200x1600; 4000x2000 gives min(0.4, 0.6), so 1600x800.
            int maxW = source.getWidth() >= source.getHeight() ? width : height;
            int maxH = source.getWidth() >= source.getHeight() ? height : width;
            float wRatio = (float) maxW / source.getWidth();
            float hRatio = (float) maxH / source.getHeight();
            // The smaller ratio keeps the aspect ratio inside both bounds. A smaller source gets a
            // ratio above 1 and is scaled up, e.g. 800x600 to 1600x1200. The int casts round down.
            float resizeRatio = Math.min(wRatio, hRatio);
            int resizedWidth = (int) (source.getWidth() * resizeRatio);
            int resizedHeight = (int) (source.getHeight() * resizeRatio);

            Bitmap resized = Bitmap.createScaledBitmap(source, resizedWidth, resizedHeight,true);
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 is JPEG's highest setting; Files.write replaces any existing content
                // of destFile.
                resized.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                Files.write(stream.toByteArray(), destFile);
            } catch (IOException e) {
                exception = e;
                LogUtils.e(TAG, "error writing file", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            if (exception != null) {
                LogUtils.e(TAG, "Unable to resize photo", exception);
                onError.onError(exception);
            } else {
                LogUtils.i(TAG, "Successfully resized photo");
                onSuccess.onSuccess(destFile);
            }
        }
    }
}
