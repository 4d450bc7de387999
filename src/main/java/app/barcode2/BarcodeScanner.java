package app.barcode2;

import vision.InputImage;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.api.f_2;
import com.google.android.gms.tasks.Task;

import java.io.Closeable;

/** Scans barcodes in input images. */
public interface BarcodeScanner extends Closeable, LifecycleObserver, f_2 {

  /**
   * Detects barcodes in the input image asynchronously.
   *
   * @param image An image to detect barcode from.
   * @return a {@link Task} for the detection.
   */
  Task scan(final InputImage image);

  /** Closes the barcode scanner. */
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  @Override
  void close();
}
