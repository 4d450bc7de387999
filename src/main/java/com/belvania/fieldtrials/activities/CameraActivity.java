/*
 * Runs one photo or video capture for a caller and returns the file path through the activity
 * result. onCreate reads the output path, resize size, gallery flag and result id from the intent.
 * It then asks for the camera permission and starts the camera, a gallery picker or a video
 * recorder, writing into a temporary file from FileManager. onActivityResult moves that file into
 * place (renaming it, or resizing a photo) and adds the last known location to the EXIF data. It
 * may copy the photo to the device camera folder, then finishes with a result that echoes the
 * request extras. photoCaptureStarted and the temp file path are saved with the instance state, so
 * an activity rebuilt while the camera runs does not start a second capture.
 */
package com.belvania.fieldtrials.activities;

import base.BaseActivity;

import org.koin.java.KoinJavaComponent;

import app.media.FileManager;
import app.media.MediaProvider;
import app.media.PreferenceSettings;

import app.messages.android.Logger;

import app.sync.core.FileSyncer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraActivity extends BaseActivity {
    private static final String CLASS_NAME = "CameraActivity";

    public static final String EXTRA_CAPTURE_PHOTO = "extra_capture_photo";
    public static final String EXTRA_CAPTURE_VIDEO = "extra_capture_video";
    public static final String EXTRA_RESIZE_WIDTH = "extra_resize_width";
    public static final String EXTRA_RESIZE_HEIGHT = "extra_resize_height";
    public static final String EXTRA_OUTPUT_PATH = "extra_output_path";
    public static final String EXTRA_FROM_GALLERY = "extra_from_gallery";
    public static final String EXTRA_RESULT_IDENTIFIER = "extra_result_identifier";

    /**
     * Keys for the saved instance state, separate from the intent extras above.
     */
    private static final String PHOTO_CAPTURE_STARTED = "state_photo_capture_started";
    private static final String TEMP_FILE_PATH_STATE = "state_temp_file";

    /**
     * The request codes tell the two capture results and the permission answer apart.
     */
    private static final int PHOTO_CAPTURE_REQUEST = 2000;
    private static final int VIDEO_CAPTURE_REQUEST = 3000;
    private static final int PERMISSION_REQUEST = 4000;
    /**
     * A resize width equal to this value turns resizing off, as do sizes that are not positive;
     * see shouldResizePhoto.
     */
    private static final int RESIZE_NO_TRESHOLD = 1601;
    /**
     * A custom result code beyond RESULT_OK (-1) and RESULT_CANCELED (0), sent back on any error.
     */
    private static final int RESULT_FAIL = 2;
    private FileSyncer fileManager;
    private String outputPath;
    private File tempFile;
    private int resizeWidth;
    private int resizeHeight;
    /**
     * True from the moment a capture intent is being built until its result is handled.
     */
    private boolean photoCaptureStarted;
    private boolean fromGallery;
    private FileManager fileHelper;
    /**
     * Boxed from getIntExtra, so it is -1 when the caller gave none; it is returned unchanged in
     * every result.
     */
    private Integer resultIdentifier;

    static void onPhotoPermissionGranted(CameraActivity context) {
        context.startPhotoCapture();
    }

    static void onVideoPermissionGranted(CameraActivity context) {
        context.startVideoCapture();
    }

    @Override
    protected void configure(ActivityConfig config) {
        config.fullScreen = true;
    }

    /**
     * Reads the EXIF tags of the source file, sets their location to the tracker's last fix and
     * copies them into the output file. A failure is only logged, and the capture still succeeds.
     */
    private void writeExifData(String temFile, String outFile) {
        MediaProvider provider = MediaProvider.getForActivity(this);

        GeoJSONPoint gps = getLocationTracker().getLastLocation();

        try {
            ExifInterface existing = provider.readExif(temFile);
            provider.writeLocationExif(existing, gps);
            provider.copyExifTags(outFile, existing);
        } catch (IOException e) {
            Logger.error(CLASS_NAME, "Unable to read/write EXIF data", e);

        }

    }

    private void startPhotoCapture() {
        // Set before the try so a recreation during capture sees it; the catch resets it when no
        // intent was started.
        photoCaptureStarted = true;
        try {
            File out = new File(outputPath);
            tempFile = fileHelper.createPictureFile(out);

            Intent intent;

            // Gallery mode lets the user pick any image through ACTION_GET_CONTENT;
            // handlePhotoResult then copies the returned uri into the temp file.
            if (fromGallery) {
                Logger.info(CLASS_NAME, "Starting photo selection at: " + tempFile.getAbsolutePath());

                intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                Logger.info(CLASS_NAME, "Starting photo capture at: " + tempFile.getAbsolutePath());
                // The camera app writes straight into the temp file through a FileProvider content
                // uri, because a plain file path cannot be shared with another app.
                Uri temporaryUri = FileProvider.getUriForFile(this, "com.belvania.evrivel.app.fileprovider", tempFile);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, temporaryUri);
            }

            startActivityForResult(intent, PHOTO_CAPTURE_REQUEST);
        } catch (IOException e) {
            Logger.error(CLASS_NAME, "capture photo", e);
            photoCaptureStarted = false;
            finishWithResult(RESULT_FAIL);

        }
    }

    private void startVideoCapture() {
        photoCaptureStarted = true;
        try {
            File out = new File(outputPath);
            // Videos also get their temp file from createPictureFile, and VideoRecorderActivity
            // records into its path.
            tempFile = fileHelper.createPictureFile(out);

            Intent intent = VideoRecorderActivity.createIntent(
                    this,
                    tempFile.getPath(),
                    60
            );
            Logger.info(CLASS_NAME, "Starting video capture at: " + tempFile.getAbsolutePath());

            startActivityForResult(intent, VIDEO_CAPTURE_REQUEST);
        } catch (IOException e) {
            // If the temp file cannot be created, the caller gets RESULT_FAIL at once.
            Logger.error(CLASS_NAME, "capture photo", e);
            photoCaptureStarted = false;
            finishWithResult(RESULT_FAIL);

        }
    }

    /**
     * Told whether the user granted the runtime permission that requestPermission asked for.
     */
    interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    private PermissionCallback permissionCallback;

    /**
     * A permission already granted answers at once; otherwise the system asks the user and
     * onRequestPermissionsResult answers.
     */
    private void requestPermission(String permission, PermissionCallback callback) {
        // When the permission is already granted, the callback runs synchronously and no system
        // dialog appears.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
            return;
        }
        // Only one pending callback is kept; a second request made before the answer replaces the
        // first.
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Copied and cleared before use, so a repeated or late answer cannot run the same callback
        // twice.
        PermissionCallback callback = permissionCallback;
        if (requestCode != PERMISSION_REQUEST || callback == null) {
            return;
        }
        permissionCallback = null;
        // An empty grantResults array means the request was interrupted, and it counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    private void requestPhotoPermission() {
        // Photo and gallery mode both need the camera permission; a denial shows a toast and
        // returns RESULT_CANCELED.
        requestPermission(Manifest.permission.CAMERA, new PermissionCallback() {
            @Override
            public void onDenied() {
                Toast.makeText(CameraActivity.this, R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
                finishWithResult(RESULT_CANCELED);
            }

            @Override
            public void onGranted() {
                onPhotoPermissionGranted(CameraActivity.this);
            }
        });
    }

    private void requestVideoPermission() {
        requestPermission(Manifest.permission.CAMERA, new PermissionCallback() {
            @Override
            public void onDenied() {
                Toast.makeText(CameraActivity.this, R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
                finishWithResult(RESULT_CANCELED);
            }

            @Override
            public void onGranted() {
                onVideoPermissionGranted(CameraActivity.this);
            }
        });
    }

    private void copyToCameraFolder(File sourceFile) {
        try {
            ContentValues values = new ContentValues();
            // The file name, and a MIME type taken from its extension, describe the new MediaStore
            // entry; RELATIVE_PATH places it under DCIM/Camera.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, sourceFile.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, FileManager.getMimeType(sourceFile.getName()));
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");

            Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // If the insert fails, the photo stays only at the output path.
            if (imageUri == null) return;

            try (OutputStream os = getContentResolver().openOutputStream(imageUri);
                 InputStream is = SentryFileInputStream.Factory.create(new FileInputStream(sourceFile), sourceFile)) {
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read reports the end of the stream.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }
        } catch (Exception e) {
            Logger.error(CLASS_NAME, "Error copying image to camera folder", e);
        }
    }

    private void onPhotoSaved(File pending) {
        // After a resize, the EXIF source is the original temp file and the tags go into the
        // resized file at outputPath.
        writeExifData(tempFile.getAbsolutePath(), outputPath);
        if (shouldSaveToGallery()) {
            copyToCameraFolder(pending);
        }
        finishWithResult(RESULT_OK);
    }

    /**
     * The resize error itself is dropped; only RESULT_FAIL reaches the caller.
     */
    private void onPhotoFailed(Exception e) {
        finishWithResult(RESULT_FAIL);
    }

    private void handlePhotoResult(int resultCode, Intent data) {
        // Cleared first, so a recreation after this point never restarts the capture.
        photoCaptureStarted = false;

        Logger.info(CLASS_NAME, "Photo capture finished. Result: " + resultCode);

        if (fromGallery) {
            // In gallery mode the picked content is copied into the temp file, so both modes
            // continue from the same file.
            Uri fileUri = data == null ? null : data.getData();
            if (fileUri == null) {
                Logger.error(CLASS_NAME, "no file uri returned", new RuntimeException("fileUri is null"));
                finishWithResult(RESULT_FAIL);
                return;
            }

            try {
                InputStream imageStream = getContentResolver().openInputStream(fileUri);
                if (imageStream == null) {
                    Logger.error(CLASS_NAME, "image is null", new RuntimeException(fileUri.toString()));
                    finishWithResult(RESULT_FAIL);
                    return;
                }

                FileManager.copyStream(imageStream, tempFile);

            } catch (IOException e) {
                Logger.error(CLASS_NAME, "error saving image", e);
                finishWithResult(RESULT_FAIL);
                return;
            }
        }

        // A cancel or any other code is passed on unchanged through finishWithResult.
        if (resultCode == Activity.RESULT_OK) {
            File pending = new File(outputPath);
            // The file name is registered as pending with the syncer before the file exists at
            // outputPath.
            this.fileManager.addPending(pending.getName());
            // Example: a width of 1024 and a height of 768 resize asynchronously into outputPath,
            // while a width of 1601 or -1 takes the rename branch.
            if (shouldResizePhoto()) {
                MediaProvider.getForActivity(this)
                        .resizePhoto(tempFile, pending, resizeWidth, resizeHeight,
                                (given) -> onPhotoSaved((File) given),
                                (given) -> onPhotoFailed((Exception) given));
            } else {
                // renameTo can fail, for example across file systems; that failure goes back as
                // RESULT_FAIL.
                if (tempFile.renameTo(pending)) {
                    // Without a resize, the EXIF data is read from and written back to the same
                    // file, which adds the location.
                    writeExifData(outputPath, outputPath);
                    if (shouldSaveToGallery()) {
                        copyToCameraFolder(pending);
                    }
                    finishWithResult(RESULT_OK);
                } else {
                    Logger.error(CLASS_NAME, String.format("Unable to rename file: %s => %s",
                                    tempFile.getAbsolutePath(), outputPath),
                            new RuntimeException("rename"));
                    finishWithResult(RESULT_FAIL);
                }
            }
        } else {
            finishWithResult(resultCode);
        }
    }

    private void handleVideoResult(int resultCode) {
        photoCaptureStarted = false;

        Logger.info(CLASS_NAME, "Video capture finished. Result: " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            File pending = new File(outputPath);
            this.fileManager.addPending(pending.getName());
            if (tempFile.renameTo(pending)) {
                writeExifData(tempFile.getAbsolutePath(), outputPath);
                finishWithResult(RESULT_OK);
            } else {
                Logger.error(CLASS_NAME, String.format("Unable to rename file: %s => %s",
                                tempFile.getAbsolutePath(), outputPath),
                        new RuntimeException("rename"));
                finishWithResult(RESULT_FAIL);
            }
        } else {
            finishWithResult(resultCode);
        }
    }

    private boolean shouldResizePhoto() {
        // With the -1 defaults from onCreate, resizing is off.
        return resizeWidth != RESIZE_NO_TRESHOLD && resizeWidth > 0 && resizeHeight > 0;
    }

    private void finishWithResult(int resultCode) {
        Intent result = new Intent();
        // Every result, success or not, carries the path, gallery flag and result id, so the
        // caller can match it to its request.
        putResultExtras(result);
        setResult(resultCode, result);
        finish();
    }

    private boolean shouldSaveToGallery() {
        // Gallery picks are never copied to the camera folder; camera photos are copied when the
        // preference is on.
        return PreferenceSettings.getInstance().isSaveImagesToGallery() && !fromGallery;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_CAPTURE_REQUEST) {
            handlePhotoResult(resultCode, data);
        } else if (requestCode == VIDEO_CAPTURE_REQUEST) {
            handleVideoResult(resultCode);
        } else {
            // Request codes this class does not own go to BaseActivity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean shouldCapturePhoto = intent.getBooleanExtra(CameraActivity.EXTRA_CAPTURE_PHOTO, false);
        boolean shouldCaptureVideo = intent.getBooleanExtra(CameraActivity.EXTRA_CAPTURE_VIDEO, false);
        // FileSyncer and FileManager are resolved from Koin at once rather than lazily.
        fileManager = (FileSyncer) KoinJavaComponent.inject(FileSyncer.class).getValue();
        fileHelper = (FileManager) KoinJavaComponent.inject(FileManager.class).getValue();
        outputPath = intent.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH);
        // Missing sizes default to -1, which shouldResizePhoto treats as no resize.
        resizeWidth = getIntent().getIntExtra(EXTRA_RESIZE_WIDTH, -1);
        resizeHeight = getIntent().getIntExtra(EXTRA_RESIZE_HEIGHT, -1);
        fromGallery = getIntent().getBooleanExtra(EXTRA_FROM_GALLERY, false);
        resultIdentifier = getIntent().getIntExtra(EXTRA_RESULT_IDENTIFIER, -1);

        // Restores photoCaptureStarted and the temp file before deciding whether to start a
        // capture.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        // A recreated activity whose capture is still running waits for onActivityResult instead
        // of starting again.
        if (!photoCaptureStarted) {
            if (shouldCapturePhoto) {
                requestPhotoPermission();
            } else if (shouldCaptureVideo) {
                requestVideoPermission();
            } else {
                // The photo extra wins when both are true; with neither set, the activity fails as
                // it starts.
                throw new IllegalArgumentException("You must pass at least one extra to this activity");
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        photoCaptureStarted = savedInstanceState.getBoolean(PHOTO_CAPTURE_STARTED, false);
        String temp = savedInstanceState.getString(TEMP_FILE_PATH_STATE);
        // A missing or empty saved path leaves tempFile as it was.
        if (!TextUtils.isEmpty(temp)) {
            tempFile = new File(temp);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(PHOTO_CAPTURE_STARTED, photoCaptureStarted);
        // The temp file path survives process death, so the result handler can still find the
        // captured file.
        if (tempFile != null) {
            outState.putString(TEMP_FILE_PATH_STATE, tempFile.getAbsolutePath());
        }
    }

    /**
     * Protected, so a subclass may override it to put more extras into every result.
     */
    protected void putResultExtras(Intent result) {
        result.putExtra(EXTRA_OUTPUT_PATH, this.outputPath);
        result.putExtra(EXTRA_FROM_GALLERY, this.fromGallery);
        result.putExtra(EXTRA_RESULT_IDENTIFIER, this.resultIdentifier);
    }
}
