/*
 * Reads barcodes from camera frames with ML Kit and keeps the display value of the first barcode
 * found, starting from the screen's existing text value. Each frame is released through the
 * callback passed to analyze, both when the image is missing and when scanning ends. The
 * constructor's callback runs only when at least one barcode was found. saveLocation writes the
 * kept value and a location back into the screen.
 */
package app.valdalor;

import app.picture.MeasurementEditor;

import android.media.Image;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import java.util.List;

public class FrameAnalyzer {
    private final BarcodeScanner imageLabeler = BarcodeScanning.getClient();
    final MeasurementEditor screen;
    boolean busy = false;
    String lastLabel;
    private final Runnable onDone;

    FrameAnalyzer(MeasurementEditor screen, Runnable onDone) {
        this.screen = screen;
        this.lastLabel = screen.getTextValue();
        this.onDone = onDone;
    }

    // Keeps the first detected value and notifies the owner
    private void onLabelsReady(List labels) {
        if (labels.size() > 0) {
            lastLabel = ((Barcode) labels.get(0)).getDisplayValue();
            onDone.run();
        }
    }

    void analyze(ImageProxy image, Runnable onDone) {
        Image mediaImage = image.getImage();
        // A proxy without a media image has nothing to scan, but it must still be released so that
        // frames keep arriving.
        if (mediaImage == null) {
            onDone.run();
            return;
        }
        InputImage inputImage = InputImage.fromMediaImage(
                mediaImage,
                image.getImageInfo().getRotationDegrees()
        );
        imageLabeler.process(inputImage)
                .addOnSuccessListener(this::onLabelsReady)
                .addOnCompleteListener(task -> onDone.run());
    }

    void saveLocation(GeoJSONPoint location) {
        screen.setInputValue(lastLabel, location);
    }
}
