/*
 * Launches photo capture, video capture and document picking from a fragment or an activity, and
 * turns the activity results back into files through the handler returned by createResultHandler.
 * Request code 1000 is photo capture, 1001 is a document pick and 3000 is video capture; the take
 * and record methods enable the injected ConfigWriter before launching, and hideProgress disables
 * it when a result arrives or the launch fails. Instances are cached per fragment or activity with
 * weak references. The remaining helpers copy EXIF tags, write GPS tags and resize captured photos
 * on a background task, with results delivered on the main thread.
 */
package app.media;

import app.inappmessaging.storage.ConfigWriter;
import com.belvania.fieldtrials.utils.ExifLocation;
import app.messages.android.Logger;
import com.belvania.fieldtrials.utils.OnErrorListener;
import com.belvania.fieldtrials.utils.OnSuccessListener;
import app.picture.ContextProvider;
import app.picture.FileProvider2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.belvania.fieldtrials.activities.CameraActivity;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import com.google.common.io.Files;

import androidx.core.util.Consumer;

import base.BaseActivity;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import screens.ResultListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class MediaProvider {

    private static final String TAG = "MediaProvider";
    /**
     * Keys are weak, and values are wrapped in WeakReference because each provider holds its
     * activity strongly; a strongly held value would keep its own key reachable, so the entry
     * would never be cleared.
     */
    private static final WeakHashMap activityInstances = new WeakHashMap();
    private static final WeakHashMap fragmentInstances = new WeakHashMap();
    /**
     * The EXIF attributes that copyExifTags carries from the original photo to the resized copy;
     * tags missing in the source are skipped.
     */
    private static final String[] EXIF_TAGS = {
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
            "ISOSpeed",
            "ISOSpeedLatitudeyyy",
            "ISOSpeedLatitudezzz",
            "Make",
            "Model",
            "Orientation",
            "WhiteBalance"
    };

    /**
     * A single thread, so picked-file imports run one at a time and off the main thread.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts import results back to the main thread so receivers can touch the UI.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final BaseActivity activity;
    private final Fragment fragment;

    /**
     * requireActivity throws when the fragment is not attached, and the host must be a
     * BaseActivity or the cast fails.
     */
    private MediaProvider(Fragment fragment) {
        this((BaseActivity) fragment.requireActivity(), fragment);
    }

    private MediaProvider(BaseActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Passes the output path, resize target and gallery flag to the camera screen, adding the
     * identifier only when one is given. Launching through the fragment when there is one sends
     * the result to the fragment's own result callback instead of the activity's.
     */
    private void launchCamera(File photo, final int width, final int height, boolean fromGallery, Intent i,
                              int requestCode, Integer identifier) {

        if (identifier != null)
            i.putExtra("extra_result_identifier", identifier);
        i.putExtra("extra_capture_photo", true);
        i.putExtra("extra_output_path", photo.getAbsolutePath());
        i.putExtra("extra_resize_width", width);
        i.putExtra("extra_resize_height", height);
        i.putExtra("extra_from_gallery", fromGallery);

        if (fragment != null)
            fragment.startActivityForResult(i, requestCode);
        else
            activity.startActivityForResult(i, requestCode);
    }

    /**
     * Returns without calling the receiver when the result carries no URI. Otherwise the URI is
     * turned into a local File on the executor, and the receiver gets the result's identifier, or
     * -1 when absent, with the file; any exception gives the receiver (-1, null). Both outcomes
     * are posted to the main thread.
     */
    private static void importPickedFile(Intent data, BiConsumer photoReceiver) {
        if (null == data.getData())
            return;

        executor.execute(() -> {
            Lazy fileProvider = KoinJavaComponent.inject(FileProvider2.class);
            Lazy contextProvider = KoinJavaComponent.inject(ContextProvider.class);

            try {
                File pickedFile = ((FileProvider2) fileProvider.getValue())
                        .getFileForUri(((ContextProvider) contextProvider.getValue())
                                .getContext(), data.getData());
                Integer identifier = data.getIntExtra("extra_result_identifier", -1);
                mainHandler.post(() -> photoReceiver.accept(identifier, pickedFile));
            } catch (Exception e) {
                mainHandler.post(() -> photoReceiver.accept(-1, null));
            }
        });
    }

    /**
     * Builds the result callback shared by photo, document and video flows. For 1000 with
     * RESULT_OK and an output path, the receiver gets the identifier and the photo file. Any other
     * 1000 result that carries data, cancelled ones included, calls callback with the
     * extra_from_gallery flag instead. A successful 1001 starts the background import, and a
     * successful 3000 with a path delivers the video file. Results with other request codes are
     * ignored.
     */
    public static ResultListener createResultHandler(BiConsumer photoReceiver, Consumer callback) {
        return (requestCode, resultCode, data) -> {
            boolean photoCaptured = false;
            // A cancelled camera still returns data, so the result code must be checked before the
            // path is trusted.
            if (data != null && requestCode == 1000 && resultCode == Activity.RESULT_OK) {
                final String path = data.getStringExtra("extra_output_path");
                Integer identifier = data.getIntExtra("extra_result_identifier", -1);
                if (!TextUtils.isEmpty(path)) {
                    photoReceiver.accept(identifier, new File(path));
                    hideProgress();
                    photoCaptured = true;
                }
            }

            // Depends on photoCaptured, so it must stay after the block that sets it.
            if (data != null && requestCode == 1000 && !photoCaptured) {
                callback.accept(data.getBooleanExtra("extra_from_gallery", false));
            }

            if (data != null && requestCode == 1001 && resultCode == Activity.RESULT_OK) {
                importPickedFile(data, photoReceiver);
            }

            if (data != null && requestCode == 3000 && resultCode == Activity.RESULT_OK) {
                final String videoPath = data.getStringExtra("extra_output_path");
                Integer identifier = data.getIntExtra("extra_result_identifier", -1);
                if (!TextUtils.isEmpty(videoPath)) {
                    photoReceiver.accept(identifier, new File(videoPath));
                    hideProgress();
                }
            }

            // Photo and video results that delivered no file still clear the guard.
            if ((requestCode == 1000 && !photoCaptured) || requestCode == 3000) {
                hideProgress();
            }
        };
    }

    /**
     * Turns off the ConfigWriter flag that takePhoto, takePhotoWithId and recordVideo turn on
     * before launching.
     */
    public static void hideProgress() {
        ((ConfigWriter) KoinJavaComponent.inject(ConfigWriter.class).getValue()).setEnabled(false);
    }

    /**
     * Creates a new provider only when none is cached for this fragment or the cached one has been
     * collected.
     */
    public static MediaProvider getForFragment(Fragment fragment) {

        // Repeated calls with the same fragment return the same instance while it is still referenced.
        WeakReference ref = (WeakReference) fragmentInstances.get(fragment);
        MediaProvider provider = ref == null ? null : (MediaProvider) ref.get();
        if (provider == null) {
            provider = new MediaProvider(fragment);
            fragmentInstances.put(fragment, new WeakReference(provider));
        }

        return provider;
    }

    /**
     * Same caching as getForFragment, keyed by activity, with no fragment, so results come back to
     * the activity.
     */
    public static MediaProvider getForActivity(BaseActivity activity) {

        WeakReference ref = (WeakReference) activityInstances.get(activity);
        MediaProvider provider = ref == null ? null : (MediaProvider) ref.get();
        if (provider == null) {
            provider = new MediaProvider(activity, null);
            activityInstances.put(activity, new WeakReference(provider));
        }

        return provider;
    }

    /**
     * Sets the GPS latitude, longitude and altitude tags in DMS form through ExifLocation; a null
     * location only logs. Nothing is written to disk here, so the caller must still call
     * saveAttributes on the ExifInterface.
     */
    public void writeLocationExif(ExifInterface exifInterface, GeoJSONPoint location) {

        if (null == location) {
            Logger.info(TAG, "Unable to determine current location to save in the photo");
            return;
        }

        ExifLocation gps = new ExifLocation(location);
        exifInterface.setAttribute("GPSLatitude", gps.getDmsLatitude());
        exifInterface.setAttribute("GPSLatitudeRef", gps.getDmsLatitudeRef());
        exifInterface.setAttribute("GPSLongitude", gps.getDmsLongitude());
        exifInterface.setAttribute("GPSLongitudeRef", gps.getDmsLongitudeRef());
        exifInterface.setAttribute("GPSAltitude", gps.getAltitude());
        exifInterface.setAttribute("GPSAltitudeRef", gps.getAltitudeRef());
    }

    /**
     * Uses request code 1000 without an identifier, so the result handler reports -1 as the
     * identifier.
     */
    public void captureImage(File photo, int width, int height, boolean fromGallery) {
        launchCamera(photo, width, height, fromGallery,
                new Intent(activity, CameraActivity.class), 1000, null);
    }

    /**
     * The caller chooses the intent and request code; only 1000, 1001 and 3000 are decoded by
     * createResultHandler.
     */
    public void startCapture(File photo, int width, int height, boolean fromGallery,
                             Intent i, int requestCode) {
        launchCamera(photo, width, height, fromGallery, i, requestCode, null);
    }

    /**
     * The identifier comes back as extra_result_identifier so a screen with several photo slots
     * can tell which one the result is for.
     */
    public void captureImageWithId(File photo, int width, int height,
                                   boolean fromGallery, Integer identifier) {
        launchCamera(photo, width, height, fromGallery,
                new Intent(activity, CameraActivity.class), 1000, identifier);
    }

    /**
     * Enables the flag before creating the file; if creation fails, FileManager has already shown
     * a toast, and the flag is turned off again because no result will arrive.
     */
    public void takePhoto(int width, int height, boolean fromGallery) {
        ((ConfigWriter) KoinJavaComponent.inject(ConfigWriter.class)
                .getValue()).setEnabled(true);
        File photo = FileManager.getInstance().createCameraImageFile(activity);
        if (photo == null) {
            hideProgress();
            return;
        }
        captureImage(photo, width, height, fromGallery);
    }

    /**
     * Same as takePhoto but tags the request with an identifier that comes back with the result.
     */
    public void takePhotoWithId(int width, int height, boolean fromGallery, Integer identifier) {
        ((ConfigWriter) KoinJavaComponent.inject(ConfigWriter.class)
                .getValue()).setEnabled(true);
        File file = FileManager.getInstance().createCameraImageFile(activity);
        if (file == null) {
            hideProgress();
            return;
        }
        captureImageWithId(file, width, height, fromGallery, identifier);
    }

    /**
     * Same enable-then-create order as takePhoto, but asks the camera screen for video and sends
     * no resize or gallery extras; the result arrives with request code 3000.
     */
    public void recordVideo() {
        ((ConfigWriter) KoinJavaComponent.inject(ConfigWriter.class)
                .getValue()).setEnabled(true);
        File video = FileManager.getInstance().createCameraVideoFile(activity);
        if (video == null) {
            hideProgress();
            return;
        }
        Intent i = new Intent(activity, CameraActivity.class);
        i.putExtra("extra_capture_video", true);
        i.putExtra("extra_output_path", video.getAbsolutePath());
        if (fragment != null)
            fragment.startActivityForResult(i, 3000);
        else
            activity.startActivityForResult(i, 3000);
    }

    public ExifInterface readExif(String path) throws IOException {
        return new ExifInterface(path);
    }

    public void pickDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/pdf",
                "text/plain",
                "text/csv",
                "text/comma-separated-values",
                "application/vnd.ms-excel",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        });
        try {
            if (fragment != null)
                fragment.startActivityForResult(intent, 1001);
            else
                activity.startActivityForResult(intent, 1001);
        } catch (Exception e) {
            Logger.error(TAG, "Unable to start file picker activity", e);
        }
    }

    /**
     * Runs the resize on a ResizeTask; exactly one of the two listeners is then called on the main
     * thread.
     */
    public void resizePhoto(File photo, File resizedPhoto, int width, int height,
                            OnSuccessListener listener, OnErrorListener errorHandler) {
        Logger.info(TAG, String.format("Resizing captured photo %s => %s", photo.getName(), resizedPhoto.getName()));
        final ResizeTask task = new ResizeTask(photo, resizedPhoto, width, height,
                listener, errorHandler);
        task.execute();
    }

    /**
     * Reopens the file at path, copies each listed tag that the source has and rewrites the file;
     * call it after the resized image has been written, or the write will replace the copied tags.
     */
    public void copyExifTags(String path, ExifInterface sourceExif) throws IOException {
        ExifInterface resizedExif = new ExifInterface(path);
        for (String tag : EXIF_TAGS) {
            String value = sourceExif.getAttribute(tag);

            if (null != value)
                resizedExif.setAttribute(tag, value);
        }
        resizedExif.saveAttributes();
    }

    /**
     * The error field is set only in the background step and read in deliverResult; null there
     * means the resized file was written.
     */
    private static class ResizeTask extends AsyncTask<Void, Integer, Void> {

        private final File photoFile;
        private final File resizedPhotoFile;
        private final int width;
        private final int height;
        private final OnSuccessListener listener;
        private final OnErrorListener errorHandler;
        private Exception error;

        ResizeTask(File photo, File resizedFile, int width, int height,
                   OnSuccessListener listener, OnErrorListener errorHandler) {
            this.photoFile = photo;
            this.resizedPhotoFile = resizedFile;
            this.width = width;
            this.height = height;
            this.listener = listener;
            this.errorHandler = errorHandler;
        }

        @Override
        protected Void doInBackground(Void... args) {

            // decodeFile returns null for a missing or undecodable file, which the check below
            // turns into an error.
            Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

            if (null == photo || photo.getWidth() == 0 || photo.getHeight() == 0) {
                Logger.warn(TAG, "error reading image");
                error = new Exception("Invalid source bitmap: " + photoFile.getAbsolutePath());
                return null;
            }

            float scaleWidth;
            float scaleHeight;

            // Portrait photos use the target dimensions swapped
            if (photo.getWidth() >= photo.getHeight()) {
                scaleWidth = width;
                scaleHeight = height;
            } else {
                scaleWidth = height;
                scaleHeight = width;
            }

            // Fits the image inside the box while keeping its aspect ratio, and may scale up as
            // well as down. For a 1024x768 target, 4000x3000 gives 0.256 and becomes 1024x768,
            // 3000x4000 uses 768x1024 and becomes 768x1024, and 500x400 gives min(2.048, 1.92) =
            // 1.92 and becomes 960x768.
            float scaleFactor = Math.min(scaleWidth / photo.getWidth(), scaleHeight / photo.getHeight());

            // The int casts truncate, so a side can come out one pixel short of the target.
            Bitmap result = Bitmap.createScaledBitmap(photo, (int) (photo.getWidth() * scaleFactor),
                    (int) (photo.getHeight() * scaleFactor), true);
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Encodes at maximum JPEG quality into memory first, so the whole image is
                // buffered before it is written to the output file.
                result.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                Files.write(stream.toByteArray(), resizedPhotoFile);
            } catch (Exception e) {
                // Only an IOException from the write is handled here; anything else is unchecked
                // and is rethrown.
                if (!(e instanceof IOException))
                    throw (RuntimeException) e;
                error = e;
                Logger.error(TAG, "error writing file", e);
            }

            return null;
        }

        /**
         * Sends the stored error to errorHandler, or the resized file to listener when there is
         * none.
         */
        protected void deliverResult(Void result) {

            if (null != error) {
                Logger.error(TAG, "Unable to resize photo", error);
                errorHandler.onError(error);
                return;
            }

            Logger.info(TAG, "Successfully resized photo");
            listener.onSuccess(resizedPhotoFile);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }
    }
}
