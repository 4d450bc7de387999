/*
 * Keeps the state of a barcode edit screen: the barcode text, which starts as the edit's current
 * input value, and a flag for whether the camera may be used. Camera frames go through
 * extractBarcode. It runs the ML Kit scanner and, when a code is found, replaces the barcode and
 * fires the change callback. save writes the barcode back into the edit with a location.
 */
package com.belvania.fieldtrials.overview.edit;

import android.media.Image;

import androidx.annotation.Nullable;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.overview.edit.data.ObservationEdit;

public class BarcodeEditModel {

    /**
     * The presenter sets this once camera permission is granted, and the view reads it to start
     * camera binding.
     */
    boolean canUseCamera = false;
    final ObservationEdit edit;
    String currentBarcode;

    private final Runnable onChange;
    private final BarcodeScanner scanner = BarcodeScanning.getClient();

    BarcodeEditModel(ObservationEdit edit, Runnable onChange) {
        this.edit = edit;
        currentBarcode = edit.inputValue();
        this.onChange = onChange;
    }

    /**
     * onDone runs once for each frame: at once if the frame carries no media image, otherwise
     * after the scan task completes, whether it succeeded or failed. The caller can therefore
     * release the frame there.
     */
    void extractBarcode(ImageProxy imageProxy, Runnable onDone) {
        @Nullable Image mediaImage = imageProxy.getImage();
        if(mediaImage == null) {
            onDone.run();
            return;
        }

        InputImage image = InputImage.fromMediaImage(
                mediaImage,
                imageProxy.getImageInfo().getRotationDegrees());

        scanner.process(image)
                .addOnSuccessListener(
                        barcodes -> {
                            // Only the first detected barcode is kept. An empty result leaves the
                            // current value alone and fires no change.
                            if(barcodes.size() > 0) {
                                currentBarcode = barcodes.get(0).getDisplayValue();
                                onChange.run();
                            }
                        })
                .addOnCompleteListener(task -> onDone.run());
    }

    void save(GeoJSONPoint geo) {
        edit.setInputValue(currentBarcode, geo);
    }
}
