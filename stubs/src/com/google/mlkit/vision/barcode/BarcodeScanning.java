// Stand-in for ML Kit's barcode scanner factory (com.google.mlkit.vision.barcode.BarcodeScanning), not the real
// library: the real scanner runs a native model that does not load on a plain JVM (Robolectric). This one hands each
// frame to ZXing (com.google.zxing:core) to decode and answers with ML Kit's own Barcode and Task types. The
// scanner's options are not read: any format ZXing knows is decoded.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import androidx.annotation.NonNull;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Decodes each frame with ZXing and wraps the one hit as an ML Kit Barcode inside an already
 * finished Task, so callers get their result without waiting; unlike ML Kit, which reports every
 * barcode found in the frame, this stub returns at most one, and it does not apply the frame's
 * rotation before decoding.
 */
public class BarcodeScanning {

    private BarcodeScanning() {
    }

    @NonNull
    public static BarcodeScanner getClient() {
        return new ZxingScanner();
    }

    @NonNull
    public static BarcodeScanner getClient(@NonNull BarcodeScannerOptions options) {
        return new ZxingScanner();
    }

    private static final class ZxingScanner implements BarcodeScanner {

        @NonNull
        @Override
        public Task<List<Barcode>> process(@NonNull InputImage image) {
            LuminanceSource source;
            if (image.getMediaImage() != null) {
                Image.Plane luma = image.getMediaImage().getPlanes()[0];
                ByteBuffer buffer = luma.getBuffer().duplicate();
                buffer.rewind();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                source = new PlanarYUVLuminanceSource(data, luma.getRowStride(), image.getHeight(), 0, 0,
                        image.getWidth(), image.getHeight(), false);
            } else if (image.getBitmapInternal() != null) {
                Bitmap bitmap = image.getBitmapInternal();
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            } else {
                return Tasks.forException(new UnsupportedOperationException("stand-in scanner: only media images and bitmaps"));
            }
            try {
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
                return Tasks.forResult(Collections.singletonList(new Barcode(new Decoded(result))));
            } catch (NotFoundException e) {
                return Tasks.forResult(Collections.emptyList());
            }
        }

        @NonNull
        @Override
        public Task<List<Barcode>> process(@NonNull MlImage image) {
            // ML Kit's scanner accepts an MlImage, but this stub always answers with a failed
            // Task.
            return Tasks.forException(new UnsupportedOperationException("stand-in scanner: no MlImage"));
        }

        @NonNull
        @Override
        public Task<List<Barcode>> process(@NonNull Bitmap bitmap, int rotationDegrees) {
            return process(InputImage.fromBitmap(bitmap, rotationDegrees));
        }

        @NonNull
        @Override
        public Task<List<Barcode>> process(@NonNull Image image, int rotationDegrees) {
            return process(InputImage.fromMediaImage(image, rotationDegrees));
        }

        @NonNull
        @Override
        public Task<List<Barcode>> process(@NonNull Image image, int rotationDegrees, @NonNull Matrix matrix) {
            return process(InputImage.fromMediaImage(image, rotationDegrees, matrix));
        }

        @NonNull
        @Override
        public Task<List<Barcode>> process(@NonNull ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
            return process(InputImage.fromByteBuffer(buffer, width, height, rotationDegrees, format));
        }

        @Override
        public int getDetectorType() {
            return TYPE_BARCODE_SCANNING;
        }

        @NonNull
        @Override
        public Feature[] getOptionalFeatures() {
            return new Feature[0];
        }

        /**
         * This stub does nothing here, whereas ML Kit's close releases the detector.
         */
        @Override
        public void close() {
        }
    }

    /** A ZXing result as ML Kit's barcode source: format, raw and display value, corners. */
    private static final class Decoded implements BarcodeSource {
        private final Result result;

        Decoded(Result result) {
            this.result = result;
        }

        @Override
        public int getFormat() {
            BarcodeFormat format = result.getBarcodeFormat();
            switch (format) {
                case QR_CODE: return Barcode.FORMAT_QR_CODE;
                case CODE_128: return Barcode.FORMAT_CODE_128;
                case CODE_39: return Barcode.FORMAT_CODE_39;
                case CODE_93: return Barcode.FORMAT_CODE_93;
                case CODABAR: return Barcode.FORMAT_CODABAR;
                case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
                case EAN_13: return Barcode.FORMAT_EAN_13;
                case EAN_8: return Barcode.FORMAT_EAN_8;
                case ITF: return Barcode.FORMAT_ITF;
                case UPC_A: return Barcode.FORMAT_UPC_A;
                case UPC_E: return Barcode.FORMAT_UPC_E;
                case PDF_417: return Barcode.FORMAT_PDF417;
                case AZTEC: return Barcode.FORMAT_AZTEC;
                default: return Barcode.FORMAT_UNKNOWN;
            }
        }

        @Override
        public int getValueType() {
            // This stub types every value as plain text, and the structured getters below give
            // null, whereas ML Kit parses URL, Wi-Fi, contact and similar payloads into those
            // fields.
            return Barcode.TYPE_TEXT;
        }

        @Override
        public Rect getBoundingBox() {
            Point[] corners = getCornerPoints();
            if (corners.length == 0) return null;
            Rect box = new Rect(corners[0].x, corners[0].y, corners[0].x, corners[0].y);
            for (Point p : corners) box.union(p.x, p.y);
            return box;
        }

        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }

        @Override
        public String getDisplayValue() {
            return result.getText();
        }

        @Override
        public String getRawValue() {
            return result.getText();
        }

        @Override
        public byte[] getRawBytes() {
            return result.getRawBytes();
        }

        @Override
        public Point[] getCornerPoints() {
            com.google.zxing.ResultPoint[] points = result.getResultPoints();
            if (points == null) return new Point[0];
            Point[] corners = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                corners[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            }
            return corners;
        }
    }
}
