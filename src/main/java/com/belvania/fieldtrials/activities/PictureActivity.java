package com.belvania.fieldtrials.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.di.AppModuleGraphKt;
import app.media.FileManager;
import app.models.SinglePictureMeasurementValueItem;

import com.belvania.fieldtrials.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 * Takes the picture of a picture measurement of the measurement form (PictureWidget; request
 * code 5). MediaProvider.startCapture opens it with the camera extras (output file, resize size,
 * retake flag); capture and gallery hand those to CameraActivity, and the picture it stores is
 * handed back as the measurement's value.
 */
public class PictureActivity extends FactMeasureActivity {

    private static final int CAPTURE_REQUEST = 1000;

    private ImageView pictureView;
    private String pictureName;

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.layoutId = R.layout.activity_picture;
        config.displayHomeAsUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pictureView = findViewById(R.id.picture);
        findViewById(R.id.capture_button).setOnClickListener(v -> startCamera(false));
        findViewById(R.id.gallery_button).setOnClickListener(v -> startCamera(true));
        if (savedInstanceState != null) {
            pictureName = savedInstanceState.getString("picture_name");
        }
        showPicture();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picture_name", pictureName);
    }

    /** Hands the camera extras this screen was opened with on to the camera. */
    private void startCamera(boolean fromGallery) {
        Intent intent = new Intent(this, CameraActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(CameraActivity.EXTRA_CAPTURE_PHOTO, true);
        intent.putExtra(CameraActivity.EXTRA_FROM_GALLERY, fromGallery);
        startActivityForResult(intent, CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }
        String path = data.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            pictureName = new File(path).getName();
            finishWithResult();
        }
    }

    private void showPicture() {
        if (TextUtils.isEmpty(pictureName)) {
            pictureView.setVisibility(View.GONE);
            return;
        }
        pictureView.setVisibility(View.VISIBLE);
        Glide.with(this).load(FileManager.getInstance().pictureFile(pictureName))
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(pictureView);
    }

    /** The picture measurement's value: the stored file's name, not yet uploaded (no url). */
    @Override
    String computeResultValue() {
        if (TextUtils.isEmpty(pictureName)) {
            return null;
        }
        return AppModuleGraphKt.getAppJson().encodeToString(SinglePictureMeasurementValueItem.Companion.serializer(),
                new SinglePictureMeasurementValueItem(pictureName, null));
    }
}
