/*
 * Runs a camera screen that records one video clip. onCreate hides the system bars, inflates the
 * layout and checks permissions. Once the camera is allowed, a coroutine probes the back and front
 * cameras for HD or SD support, then binds a preview and a VideoCapture for the camera at
 * cameraIndex. The buttons start recording with the orientation locked, stop it, or cycle cameras
 * by rebinding. Recording events update the timer label and stop at the duration limit; the
 * Finalize event restores orientation and returns the result. cameraCapabilities must be filled
 * before cameraIndex or videoCapture is used.
 */
package com.belvania.fieldtrials.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Bundle
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.concurrent.futures.await
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.belvania.fieldtrials.databinding.ActivityVideoRecorderBinding

import extensions.getAspectRatio
import extensions.millisToDisplay

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.launch

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Records one clip into the file named by EXTRA_OUTPUT_PATH. It returns RESULT_OK with that path
 * once the recording finalizes, and RESULT_CANCELED when no camera with HD or SD is found, binding
 * fails or the recording finalizes with an error.
 */
class VideoRecorderActivity : AppCompatActivity() {

    /**
     * Reassigned on every bind. Click listeners are attached only after the first successful bind,
     * so startRecording always finds it set.
     */
    private lateinit var videoCapture: VideoCapture<Recorder>
    /**
     * Stays null until startRecording runs, so a stop before any recording does nothing.
     */
    private var recording: Recording? = null
    private lateinit var binding: ActivityVideoRecorderBinding
    /**
     * Indexes cameraCapabilities, not the selector array. onSwitchCameraClick advances it.
     */
    private var cameraIndex = 0
    /**
     * Stays null until the first recording starts; Finalize restores it only when it has been set.
     */
    private var savedOrientation: Int? = null

    /**
     * The main executor makes recording events arrive on the UI thread, so the listener can touch
     * views directly.
     */
    private val executor: Executor by lazy { ContextCompat.getMainExecutor(this) }
    /**
     * Reads the intent on every access and defaults to 60 when the extra is absent. It is compared
     * against whole seconds in videoEventListener.
     */
    private val durationLimit get() = intent.getIntExtra(EXTRA_DURATION_LIMIT, 60)
    /**
     * Read in startRecording and again at Finalize; either read throws when the caller left the
     * extra out.
     */
    private val outputPath
        get() = intent.getStringExtra(EXTRA_OUTPUT_PATH) ?: throw IllegalArgumentException("Output path not provided")

    /**
     * Proceeds if CAMERA was granted in this result or is already held. Rationale dialogs request
     * a single permission, so the map can lack CAMERA. A refused microphone does not block setup;
     * recordings then have no audio.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.CAMERA] == true || hasPermission(Manifest.permission.CAMERA)) {
            startCameraSetup()
        } else {
            showNoPermissionsState()
        }
    }

    /**
     * The qualities keep the order returned by getSupportedQualities, and resumeBindCamera uses
     * the first one.
     */
    private data class CameraCapability(val camSelector: CameraSelector, val qualities: List<Quality>)
    private val cameraCapabilities = mutableListOf<CameraCapability>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupSystemBars()
        binding = ActivityVideoRecorderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        requestPermissions()
    }

    private fun setupSystemBars() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Swiping shows the bars only briefly before they hide again.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun requestPermissions() {
        // Branches are checked in order. For example, with camera granted and audio never asked,
        // no rationale applies, so the fourth branch starts the camera without asking for audio.
        when {
            hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.RECORD_AUDIO) -> {
                // All permissions are granted, start the camera
                startCameraSetup()
            }
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) -> {
                // Show explanation and request camera permission
                showCameraRationale()
            }
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) -> {
                // Show explanation and request audio permission
                showAudioRationale()
            }
            hasPermission(Manifest.permission.CAMERA) -> {
                // Camera permission is granted, start the camera without audio
                startCameraSetup()
            }
            else -> {
                // Request camera and audio permissions
                permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            }
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun showCameraRationale() {
        AlertDialog.Builder(this).apply {
            setTitle("Camera Permission Required")
            setMessage("This app requires access to your camera to record videos. Please grant the permission to use the camera.")
            setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                // Requests only CAMERA; the launcher callback decides what happens next.
                permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
            }
            create().show()
        }
    }

    private fun showAudioRationale() {
        AlertDialog.Builder(this).apply {
            setTitle("Record Audio Permission Required")
            setMessage("This app requires access to your microphone to record videos with audio.")
            setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                // The result map will hold only RECORD_AUDIO, so the callback relies on
                // hasPermission to learn whether the camera is allowed.
                permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            }
            create().show()
        }
    }

    private fun showNoPermissionsState() {
        // No camera is bound in this state, so all three buttons are hidden and only the label
        // shows.
        binding.secondLabel.visibility = View.VISIBLE
        binding.firstButton.visibility = View.GONE
        binding.secondButton.visibility = View.GONE
        binding.thirdButton.visibility = View.GONE
    }

    private fun startCameraSetup() {
        // The scope is tied to the activity lifecycle. Loading must finish first because
        // resumeBindCamera indexes cameraCapabilities.
        lifecycleScope.launch {
            loadCameraCapabilities()
            // Without a camera loadCameraCapabilities has already finished the screen (RESULT_CANCELED).
            if (!isFinishing) {
                resumeBindCamera()
            }
        }
    }

    private suspend fun resumeBindCamera() {
        val cameraProvider = ProcessCameraProvider.getInstance(this).await()

        val cameraSelector = getCameraSelector(cameraIndex)

        // The filtered list is never empty, so first() has an element.
        val quality = cameraCapabilities[cameraIndex].qualities.first()
        val qualitySelector = QualitySelector.from(quality)

        binding.previewView.also {
            val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            // The constraint ratio comes from the getAspectRatio extension with a portrait flag
            // and is replaced on every bind, including camera switches.
            layoutParams.dimensionRatio = quality.getAspectRatio(resources.configuration.orientation == ORIENTATION_PORTRAIT)
            it.layoutParams = layoutParams
        }
        val resolutionSelector = ResolutionSelector.Builder().apply {
            // The no-argument getAspectRatio is compared with an AspectRatio constant. Anything
            // other than 16:9 gets the 4:3 strategy, and both strategies fall back automatically
            // when that ratio is unavailable.
            if (quality.getAspectRatio() == AspectRatio.RATIO_16_9) {
                setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            } else {
                setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
            }
        }.build()
        val preview = Preview.Builder().setResolutionSelector(resolutionSelector).build().apply {
            setSurfaceProvider(binding.previewView.surfaceProvider)
        }
        // CameraX takes the target encoding bit rate in bits per second.
        val recorder = Recorder.Builder().setQualitySelector(qualitySelector).setTargetVideoEncodingBitRate(1_500_000).build()

        videoCapture = VideoCapture.withOutput(recorder)

        try {
            // Clearing all bindings also drops the temporary ones made while probing, so only this
            // camera's preview and video stay bound.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(this, cameraSelector, videoCapture, preview)
        } catch (ex: Exception) {
            SentryLogcatAdapter.e("VideoRecording", "Use case binding failed", ex)
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // Buttons become usable only after a successful bind. Listeners are reassigned each time,
        // replacing the earlier ones.
        setButtonsEnabled(true)
        setupClickListeners()
    }

    private suspend fun loadCameraCapabilities() {
        val cameraProvider = ProcessCameraProvider.getInstance(this).await()
        // Clears any earlier bindings before probing starts.
        cameraProvider.unbindAll()

        val availableCameraSelectors = arrayOf(CameraSelector.DEFAULT_BACK_CAMERA, CameraSelector.DEFAULT_FRONT_CAMERA)

        // The back camera is probed first, so it becomes index 0 whenever it qualifies.
        availableCameraSelectors.forEach { selector ->
            if (cameraProvider.hasCamera(selector)) {
                // Binding with no use cases is enough to read cameraInfo. These bindings stay
                // until resumeBindCamera calls unbindAll.
                val supportedQualities: List<Quality> = Recorder.getVideoCapabilities(
                    cameraProvider.bindToLifecycle(this, selector).cameraInfo
                ).getSupportedQualities(DynamicRange.SDR)
                val filteredQualities = supportedQualities.filter {
                    it in listOf(Quality.HD, Quality.SD)
                }
                // Only cameras that exist and offer HD or SD are added, so indices run from 0 with no gaps.
                if (filteredQualities.isNotEmpty()) {
                    cameraCapabilities += CameraCapability(selector, filteredQualities)
                }
            }
        }

        if (cameraCapabilities.isEmpty()) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun setButtonsEnabled(enable: Boolean) {
        // All three buttons are enabled first, then the switch button may be disabled again below.
        arrayOf(binding.secondButton, binding.firstButton, binding.thirdButton).forEach {
            it.isEnabled = enable
        }
        // Switching needs at least two cameras
        if (cameraCapabilities.size <= 1) {
            binding.thirdButton.isEnabled = false
        }
    }

    private fun getCameraSelector(cameraIndex: Int): CameraSelector {
        if (cameraCapabilities.isEmpty()) {
            finish()
        }
        return cameraCapabilities[cameraIndex].camSelector
    }

    private fun setupClickListeners() {
        binding.firstButton.setOnClickListener { toggleOrientationLock() }
        binding.secondButton.setOnClickListener { onStopClick() }
        binding.thirdButton.setOnClickListener { onSwitchCameraClick() }
    }

    private fun toggleOrientationLock() {
        // Keep the current orientation while recording; restored when the recording is finalized
        savedOrientation = requestedOrientation;
        // The sensor variants still allow a 180° flip within portrait or within landscape, but not
        // a change between the two.
        requestedOrientation = getLockedOrientation();
        startRecording()
    }

    private fun getLockedOrientation(): Int {
        return if (resources.configuration.orientation == ORIENTATION_LANDSCAPE)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    private fun onSwitchCameraClick() {
        // With two cameras at index 1, (1 + 1) % 2 gives 0. Buttons stay disabled until the rebind
        // re-enables them; with one camera the switch button is already disabled.
        cameraIndex = (cameraIndex + 1) % cameraCapabilities.size
        setButtonsEnabled(false)
        lifecycleScope.launch {
            resumeBindCamera()
        }
    }

    private fun onStopClick() {
        // Stopping leads to a Finalize event, which sets the result and finishes the screen.
        recording?.stop()
    }

    private fun startRecording() {
        val file = File(outputPath)
        val outputOptions = FileOutputOptions.Builder(file).build()

        val builder = videoCapture.output.prepareRecording(this@VideoRecorderActivity, outputOptions)
        // Audio is included only if the permission is held at the moment recording starts;
        // otherwise the clip is silent.
        if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
            builder.withAudioEnabled()
        }

        // Events are delivered on the main executor to videoEventListener.
        recording = builder.start(executor, ::videoEventListener)
    }

    private fun videoEventListener(event: VideoRecordEvent) {
        // The duration is truncated to whole seconds. For example, 59.9 s gives 59, and the label
        // shows 59000 ms formatted. With the default limit the stop happens at the first event of
        // at least 60 s.
        val duration: Long = TimeUnit.NANOSECONDS.toSeconds(event.recordingStats.recordedDurationNanos)
        binding.firstLabel.text = TimeUnit.SECONDS.toMillis(duration).millisToDisplay()

        if (duration >= durationLimit) {
            recording?.stop()
        }

        when (event) {
            is VideoRecordEvent.Status -> { /* no-op */ }
            is VideoRecordEvent.Start -> {
                //region UI
                binding.firstButton.visibility = View.GONE
                binding.secondButton.visibility = View.VISIBLE
                binding.firstLabel.visibility = View.VISIBLE
                //endregion
            }
            is VideoRecordEvent.Pause -> { /* no-op */ }
            is VideoRecordEvent.Resume -> { /* no-op */ }
            is VideoRecordEvent.Finalize -> {
                // Restores the orientation requested before the lock, on both the error path and
                // the success path.
                savedOrientation?.let {
                    requestedOrientation = it
                }
                // Any Finalize error ends the screen as cancelled with no path returned.
                if (event.hasError()) {
                    setResult(RESULT_CANCELED)
                    finish()
                    return
                }
                // This is a new result intent, separate from the launching intent; outputPath is
                // still read from the launching intent.
                val intent = Intent().apply {
                    putExtra(EXTRA_OUTPUT_PATH, outputPath)
                }
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, outputPath: String, durationLimit: Int): Intent {
            return Intent(context, VideoRecorderActivity::class.java).apply {
                putExtra(EXTRA_OUTPUT_PATH, outputPath)
                putExtra(EXTRA_DURATION_LIMIT, durationLimit)
            }
        }

        /**
         * These keys are private, so within this code only createIntent sets the extras, and the
         * result intent reuses the same path key.
         */
        private const val EXTRA_OUTPUT_PATH = "extra_output_path"
        private const val EXTRA_DURATION_LIMIT = "extra_duration_limit"
    }
}
