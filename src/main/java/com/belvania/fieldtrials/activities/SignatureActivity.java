/*
 * Signature capture screen built on FactMeasureActivity. It loads a previously saved signature
 * picture into a DrawingView and lets the user clear or redraw it. On save, it writes the drawing
 * to a new JPEG file and returns that file's name as the result value. If the drawing is untouched
 * or writing fails, the original value is kept.
 */
package com.belvania.fieldtrials.activities;

import app.media.FileManager;

import com.belvania.fieldtrials.utils.UIUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.measurement.DrawingView;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SignatureActivity extends FactMeasureActivity {

    private String initialValue;
    private DrawingView drawingView;

    private void onSaveClicked(View view) {
        this.saveDrawing();
    }

    private void onClearClicked(View view) {
        this.clearDrawing();
    }

    @Override
    protected void configure(@NonNull ActivityConfig config) {
        config.displayHomeAsUp = true;
        config.layoutId = R.layout.activity_signature;
    }

    @Override
    String computeResultValue() {
        // An untouched drawing keeps the value the screen was opened with
        if (!drawingView.isChanged()) {
            return initialValue;
        }

        // Writes to a new camera image file each time, so a changed signature never overwrites the
        // earlier picture file.
        Bitmap bitmap = drawingView.getBitmap();
        File file = FileManager.getInstance().createCameraImageFile(this);
        try {
            // The output stream is wrapped by the Sentry factory so the file write is
            // instrumented; JPEG quality 100 is the highest setting.
            OutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            // Only the bare file name is returned, the same kind of value read from the
            // initial_value extra.
            return file.getName();
        } catch (IOException e) {
            UIUtils.showToast(this, R.string.failed_to_get_signature_error);
            return initialValue;
        }
    }

    void clearDrawing() {
        this.drawingView.clear();
    }

    void saveDrawing() {
        // Hands over to finishWithResult in FactMeasureActivity.
        this.finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawingView = (DrawingView) findViewById(R.id.dv_drawing_view);
        findViewById(R.id.btnClear).setOnClickListener(v -> onClearClicked(v));
        findViewById(R.id.btnSave).setOnClickListener(v -> onSaveClicked(v));
        String value = getIntent().getStringExtra("initial_value");
        this.initialValue = value;
        // Loads the saved picture only on first creation, not when the activity is rebuilt from
        // saved state. If no existing file is found, the canvas stays empty.
        if (savedInstanceState == null && !TextUtils.isEmpty(value)) {
            File file = FileManager.getInstance().existingPictureFile(initialValue);
            if (file != null) {
                drawingView.loadBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        }
    }
}
