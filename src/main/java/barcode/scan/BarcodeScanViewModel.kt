/*
 * Runs a QR scanning screen. startCamera binds a back-camera preview and an analyzer to a
 * lifecycle, and the analyzer passes each frame to the ML Kit scanner. The first value found goes
 * out through barcodeResultsLiveData, gated by the barcodeHandled flag, which startCamera and the
 * dialog's OK button clear so scanning can resume. Rx subjects feed the dialog, retry-action and
 * result LiveData. The scanner is closed when the ViewModel is cleared.
 */
package barcode.scan

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import app.ui2.ResourceProvider
import app.ui2.toLiveData
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogData
import toolbar.ToolbarViewModel
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.Executors

class BarcodeScanViewModel(
    private val resourceProvider: ResourceProvider
) : ViewModel() {

    /**
     * Assigned once in init with the QR-only options; the analyzer copies this reference when it
     * is created.
     */
    private lateinit var barcodeScanner: BarcodeScanner
    /**
     * A var so recreateExecutor can put a fresh executor in place; one that has been shut down
     * takes no new analysis work, so it must be recreated before startCamera runs again.
     */
    private var cameraExecutor = Executors.newSingleThreadExecutor()

    /**
     * Holds the dialog's visibility; as a BehaviorSubject it starts at false, so the dialog is
     * built hidden until true is pushed.
     */
    private val stateSubject = BehaviorSubject.createDefault(false)
    private val dialogActionSubject = PublishSubject.create<() -> Unit>()
    private val barcodeSubject = PublishSubject.create<String>()

    /**
     * Built on first access; the toolbar's navigation action pushes an empty lambda through
     * dialogActionSubject instead of navigating directly.
     */
    val promptLiveData: MutableLiveData<ToolbarViewModel> by lazy {
        MutableLiveData<ToolbarViewModel>().apply {
            value = ToolbarViewModel(
                resourceProvider.getString(R.string.qr_reader),
                "",
                navigationAction = { emitRetryAction() }
            )
        }
    }

    /**
     * Pressing OK clears barcodeHandled, so the next scanned code is emitted again.
     */
    val dialogStateLiveData: LiveData<AlertDialogData> =
        stateSubject
            .map { isVisible ->
                AlertDialogData(
                    resourceProvider.getString(R.string.qr_reader_unrecognized_qr),
                    resourceProvider.getString(R.string.qr_reader_no_synced_plot_matches_qr),
                    isVisible,
                    positiveButtonText = resourceProvider.getString(R.string.ok),
                    onPositiveButtonClicked = { _, _ -> barcodeHandled = false }
                )
            }
            .toLiveData()

    val dialogActionsLiveData: LiveData<() -> Unit> =
        dialogActionSubject
            .toLiveData()

    val barcodeResultsLiveData: LiveData<String> =
        barcodeSubject
            .toLiveData()

    /**
     * Set by emitBarcode and cleared by startCamera and the dialog's OK button; while it is true,
     * every further decoded value is dropped.
     */
    private var barcodeHandled = false

    init {
        // 256 is the QR code format
        val options = BarcodeScannerOptions
            .Builder()
            .setBarcodeFormats(256)
            .build()
        barcodeScanner = BarcodeScanning.getClient(options)
    }

    /**
     * This and releaseCamera both only shut down the executor; neither touches the camera binding
     * or the scanner.
     */
    fun shutdownExecutor() { cameraExecutor.shutdown() }

    fun releaseCamera() { cameraExecutor.shutdown() }

    fun recreateExecutor() { cameraExecutor = Executors.newSingleThreadExecutor() }

    override fun onCleared() {
        // Releases the ML Kit scanner built in init.
        barcodeScanner.close()
        super.onCleared()
    }

    fun startCamera(
        context: Context,
        surfaceProvider: Preview.SurfaceProvider,
        lifecycleOwner: LifecycleOwner
    ) {
        // Cleared on each start, so a new session emits its first code even if an earlier session
        // already handled one.
        barcodeHandled = false

        ProcessCameraProvider.getInstance(context).also { cameraProviderFuture ->
            cameraProviderFuture.addListener({
                // The listener runs only after the future completes, so get() returns the provider
                // without waiting.
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder()
                    .build()
                    .also { preview ->
                        preview.setSurfaceProvider(surfaceProvider)
                    }

                val imageAnalysis = ImageAnalysis.Builder()
                    .build()
                    .also { analysis ->
                        analysis.setAnalyzer(
                            cameraExecutor,
                            BarcodeAnalyzer { barcode ->
                                handleBarcode(barcode)
                            }
                        )
                    }

                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                try {
                    // Unbinding first releases the use cases from any earlier call, so repeated
                    // starts do not clash over the same camera.
                    cameraProvider.unbindAll()

                    cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        preview,
                        imageAnalysis
                    )
                } catch (ignored: Exception) {
                    // no-op
                }
            }, ContextCompat.getMainExecutor(context))
        }
    }

    // Only the first barcode after the camera starts is emitted.
    private fun handleBarcode(barcodeValue: String) {
        if (!barcodeHandled) {
            emitBarcode(barcodeValue)
        }
    }

    private fun emitBarcode(value: String) {
        barcodeHandled = true
        barcodeSubject.onNext(value)
    }

    private fun emitRetryAction() {
        dialogActionSubject.onNext({})
    }

    private inner class BarcodeAnalyzer(
        private val barcodeListener: (barcode: String) -> Unit
    ) : ImageAnalysis.Analyzer {
        private val barcodeScanner = this@BarcodeScanViewModel.barcodeScanner

        override fun analyze(imageProxy: ImageProxy) {
            // Frames with no underlying image are closed at once, so analysis can move on to the
            // next frame.
            imageProxy.image?.let { mediaImage ->
                val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

                barcodeScanner.process(inputImage)
                    .addOnSuccessListener { barcodes ->
                        for (barcode in barcodes) {
                            // Each barcode in the frame is passed on; a null raw value becomes an
                            // empty string, which is still emitted if nothing has been handled
                            // yet.
                            barcodeListener(barcode.rawValue ?: "")
                        }
                    }
                    .addOnFailureListener { /* no-op */ }
                    .addOnCompleteListener {
                        // Runs after either success or failure; CameraX delivers no further frames
                        // until this proxy is closed.
                        imageProxy.close()
                    }
            } ?: imageProxy.close()
        }
    }
}
