// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), not the real library: CameraX finds
// no camera device under Robolectric, so this one binds use cases to standin.camera.StandInCamera instead. Only the
// members the app calls. While a lifecycle owner is started, a bound ImageAnalysis gets a frame of the camera's
// scene every FRAME_INTERVAL_MS on its analyzer's executor, the next one after the last is closed (CameraX's
// keep-only-latest). A bound VideoCapture is streamed to its Recorder through standin.camera.StandInVideo, whose camera
// info is the camera's; preview use cases are accepted and get no frames.
package androidx.camera.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraConfig
import androidx.camera.video.VideoCapture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import standin.camera.StandInCamera
import standin.camera.StandInVideo
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

class ProcessCameraProvider private constructor() {

    private class Binding(val owner: LifecycleOwner, val useCase: UseCase) {
        var frameOpen = false
        var endStream: () -> Unit = {}
    }

    private val bindings = mutableListOf<Binding>()
    private val handler = Handler(Looper.getMainLooper())
    private val nextFrames = Runnable { deliverFrames() }

    fun hasCamera(cameraSelector: CameraSelector): Boolean =
        StandInCamera.scene != null &&
            (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA || cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA)

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        if (!hasCamera(cameraSelector)) {
            throw IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case")
        }
        for (useCase in useCases) {
            bindings += Binding(lifecycleOwner, useCase).apply {
                if (useCase is VideoCapture<*>) endStream = StandInVideo.stream(useCase)
            }
        }
        if (useCases.any { it is ImageAnalysis }) {
            handler.removeCallbacks(nextFrames)
            handler.postDelayed(nextFrames, FRAME_INTERVAL_MS)
        }
        return camera
    }

    fun unbindAll() {
        bindings.forEach { it.endStream() }
        bindings.clear()
    }

    private fun deliverFrames() {
        bindings.removeAll { it.owner.lifecycle.currentState == Lifecycle.State.DESTROYED }
        val scene = StandInCamera.scene
        for (binding in bindings.filter { it.useCase is ImageAnalysis }) {
            if (scene == null || binding.frameOpen || !binding.owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) continue
            val analysis = binding.useCase as ImageAnalysis
            // ImageAnalysis keeps its analyzer to itself; CameraX's own pipeline reads these fields.
            val analyzer = field(analysis, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer? ?: continue
            val executor = field(analysis, "mSubscribedAnalyzerExecutor") as Executor? ?: continue
            binding.frameOpen = true
            val frame = StandInCamera.frame(scene) { handler.post { binding.frameOpen = false } }
            try {
                executor.execute { analyzer.analyze(frame) }
            } catch (e: RejectedExecutionException) {
                // An analyzer executor shut down while still set: CameraX drops the frame too.
                frame.close()
            }
        }
        if (bindings.any { it.useCase is ImageAnalysis }) {
            handler.postDelayed(nextFrames, FRAME_INTERVAL_MS)
        }
    }

    private fun field(analysis: ImageAnalysis, name: String): Any? =
        ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(analysis)

    private val camera = object : Camera {
        override fun getCameraControl(): CameraControl = throw UnsupportedOperationException("stand-in camera: no camera control")
        override fun getCameraInfo(): CameraInfo = StandInVideo.cameraInfo
        override fun getExtendedConfig(): CameraConfig = throw UnsupportedOperationException("stand-in camera: no extended config")
    }

    companion object {
        const val FRAME_INTERVAL_MS = 100L
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
