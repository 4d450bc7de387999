/*
 * Drives a back-camera QR scanner: onStartCamera binds a preview and an ML Kit analyzer to the
 * given lifecycle, and each accepted decoded value reaches qrReadEvent through processResult. The
 * processingBarcode flag admits one result at a time. It is cleared again when the camera restarts
 * or when the unrecognized-code dialog's OK button is pressed. Frames are analyzed on a
 * single-thread executor that the view's resume, pause and destroy callbacks create and shut down.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.qrreader

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.base.toLiveData
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogData
import com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.Executors

class QRReaderViewModel(resourceProvider: ResourceProviderInterface) : ViewModel() {
    // Set while a scanned code is being handled, so further results are ignored
    private var processingBarcode = false

    /**
     * Replaced in onResumeView after onPauseView shuts it down. The analyzer keeps whichever
     * executor was current when camera setup ran, so a camera start must follow the resume that
     * created a live executor.
     */
    private var cameraExecutor = Executors.newSingleThreadExecutor()

    private val alertDialogVisible = BehaviorSubject.createDefault(false)
    private val navigateBackSubject: PublishSubject<() -> Unit> = PublishSubject.create()
    private val qrResultSubject: PublishSubject<String> = PublishSubject.create()

    private var barcodeScanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
    )

    /**
     * Built on first access. The leading toolbar button emits an empty callback through
     * navigateBackEvent.
     */
    val toolbarData by lazy {
        MutableLiveData<ToolbarData>().apply {
            value = ToolbarData(
                title = resourceProvider.getString(R.string.qr_reader),
                "",
                onLeadingButtonClick = { navigateBackSubject.onNext{} },
            )
        }
    }

    /**
     * Each value of alertDialogVisible becomes one dialog model with that value as its cancelable
     * flag. The subject starts at false, so a non-cancelable model is emitted as soon as this is
     * observed. Pressing OK clears processingBarcode so the next scanned code is handled.
     */
    val alertDialogData = alertDialogVisible.map {
        AlertDialogData(
            title = resourceProvider.getString(R.string.qr_reader_unrecognized_qr),
            message = resourceProvider.getString(R.string.qr_reader_no_synced_plot_matches_qr),
            cancelable = it,
            positiveButtonText = resourceProvider.getString(R.string.ok),
            positiveButtonListener = {_, _ ->
                processingBarcode = false
            }
        )
    }.toLiveData()

    val navigateBackEvent = navigateBackSubject.toLiveData()
    val qrReadEvent = qrResultSubject.toLiveData()

    fun onResumeView() {
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    fun onPauseView() {
        cameraExecutor.shutdown()
    }

    fun onDestroyView() {
        cameraExecutor.shutdown()
    }

    fun onStartCamera(context: Context, surfaceProvider: Preview.SurfaceProvider, lifecycleOwner: LifecycleOwner) {
        // Reset so a restarted camera accepts a new code even if the previous one was never
        // acknowledged.
        processingBarcode = false

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The provider future completes asynchronously, and the setup below runs on the main
        // thread through the main executor.
        cameraProviderFuture.addListener({

            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(surfaceProvider)
            }

            val imageAnalyzer = ImageAnalysis.Builder()
                .build()
                .also {
                    // The gate is checked for each decoded value. If one frame holds several QR
                    // codes, only the first passes before processResult sets the flag.
                    it.setAnalyzer(cameraExecutor, BarcodeAnalyzer { barcode ->
                        if (!processingBarcode) {
                            processResult(barcode)
                        }
                    })
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Unbinding first drops use cases from an earlier start, so the same camera can be
                // bound again without a conflict.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalyzer)
            } catch (_: Exception) {}

        }, ContextCompat.getMainExecutor(context))
    }

    private class BarcodeAnalyzer(private val barcodeListener: (String) -> Unit) : ImageAnalysis.Analyzer {
        private val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
        )

        /**
         * Frames without an image are skipped.
         */
        override fun analyze(imageProxy: ImageProxy) {
            imageProxy.image?.let { mediaImage ->
                val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        for (barcode in barcodes) {
                            // A barcode with no raw value is passed on as an empty string rather
                            // than dropped.
                            barcodeListener(barcode.rawValue ?: "")
                        }
                    }
                    .addOnFailureListener {
                    }
                    .addOnCompleteListener {
                        // Closing the proxy after either success or failure releases the frame.
                        // ImageAnalysis delivers no further frames until the current one is
                        // closed.
                        imageProxy.close()
                    }
            }
        }
    }

    private fun processResult(barcode: String) {
        // Set before emitting, so any later result that arrives before the dialog's OK or a camera
        // restart is ignored.
        processingBarcode = true
        qrResultSubject.onNext(barcode)
    }
}
