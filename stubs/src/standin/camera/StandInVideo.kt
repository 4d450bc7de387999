// Stand-in for the device's video recording (no camera hardware and no video encoder under Robolectric: its MediaCodec
// gives no input surface), not a real device: the back camera's camera info with a 720p and a 480p recording profile,
// which CameraX's Recorder reads its qualities from, and a video encoder that, from start to stop, hands the Recorder
// one key frame of made-up data a second (frames from nothing), stamped with the device's uptime. The Recorder itself
// is CameraX's own: it muxes what it is handed into the output file (MediaMuxer) and reports the recording's events.
// androidx.camera.lifecycle.ProcessCameraProvider (stand-in beside it) streams a bound VideoCapture through [stream].
package standin.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.EncoderProfiles
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExposureState
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.TorchState
import androidx.camera.core.ZoomState
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.EncoderProfilesProxy
import androidx.camera.core.impl.Observable
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.Timebase
import androidx.camera.core.UseCase
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoOutput
import androidx.camera.video.internal.encoder.EncodedData
import androidx.camera.video.internal.encoder.Encoder
import androidx.camera.video.internal.encoder.EncoderCallback
import androidx.camera.video.internal.encoder.EncoderConfig
import androidx.camera.video.internal.encoder.EncoderFactory
import androidx.camera.video.internal.encoder.EncoderInfo
import androidx.camera.video.internal.encoder.OutputConfig
import androidx.camera.video.internal.encoder.VideoEncoderConfig
import androidx.camera.video.internal.encoder.VideoEncoderInfo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executor

object StandInVideo {
    /** One made-up frame a second. */
    const val FRAME_INTERVAL_MS = 1000L
    private val RECORDING_SIZE = Size(1280, 720)

    /** The back camera's camera info. */
    @JvmStatic
    val cameraInfo: CameraInfoInternal = Info()
    private val camera: CameraInternal = Device()

    /**
     * Streams the camera to a bound VideoCapture's Recorder, as CameraX does once the camera runs: the Recorder is
     * asked for its surface (at the 720p profile's size) and told its source is streaming; it records through the
     * stand-in encoder. The returned function ends the stream (the use case unbound).
     */
    @JvmStatic
    fun stream(videoCapture: VideoCapture<*>): () -> Unit {
        val recorder = videoCapture.output as? Recorder ?: return {}
        // The Recorder keeps its encoder factory to itself; CameraX's default one needs MediaCodec's input surface.
        Recorder::class.java.getDeclaredField("mVideoEncoderFactory").apply { isAccessible = true }
            .set(recorder, EncoderFactory { executor, config, _ -> VideoEncoder(executor, config) })
        val request = SurfaceRequest(RECORDING_SIZE, camera, DynamicRange.SDR, Range(30, 30)) {}
        recorder.onSurfaceRequested(request, Timebase.UPTIME, false)
        recorder.onSourceStateChanged(VideoOutput.SourceState.ACTIVE_STREAMING)
        return {
            recorder.onSourceStateChanged(VideoOutput.SourceState.INACTIVE)
            request.willNotProvideSurface()
            request.deferrableSurface.close()
        }
    }

    private class Device : CameraInternal {
        override fun open() {}
        override fun close() {}
        override fun release(): ListenableFuture<Void> = Futures.immediateFuture(null)
        override fun getCameraState(): Observable<CameraInternal.State> = ConstantObservable.withValue(CameraInternal.State.OPEN)
        override fun attachUseCases(useCases: MutableCollection<UseCase>) {}
        override fun detachUseCases(useCases: MutableCollection<UseCase>) {}
        override fun getCameraControlInternal(): CameraControlInternal = CameraControlInternal.DEFAULT_EMPTY_INSTANCE
        override fun getCameraInfoInternal(): CameraInfoInternal = StandInVideo.cameraInfo
        override fun onUseCaseActive(useCase: UseCase) {}
        override fun onUseCaseInactive(useCase: UseCase) {}
        override fun onUseCaseUpdated(useCase: UseCase) {}
        override fun onUseCaseReset(useCase: UseCase) {}
    }

    private class Info : CameraInfoInternal {
        private val profile720p = profile(1280, 720)
        private val profile480p = profile(720, 480)

        override fun getCameraId() = "0"
        override fun getCameraCharacteristics(): Any = Any()
        override fun getPhysicalCameraCharacteristics(physicalCameraId: String): Any? = null
        override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) {}
        override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) {}
        override fun getCameraQuirks() = Quirks(emptyList())
        override fun getEncoderProfilesProvider(): EncoderProfilesProvider = object : EncoderProfilesProvider {
            override fun hasProfile(quality: Int) = getAll(quality) != null
            override fun getAll(quality: Int): EncoderProfilesProxy? = when (quality) {
                QUALITY_HIGH, QUALITY_720P -> profile720p
                QUALITY_LOW, QUALITY_480P -> profile480p
                else -> null
            }
        }
        override fun getTimebase() = Timebase.UPTIME
        override fun getSupportedOutputFormats() = setOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888)
        override fun getSupportedResolutions(format: Int) = listOf(Size(1280, 720), Size(720, 480), Size(640, 480))
        override fun getSupportedHighResolutions(format: Int) = emptyList<Size>()
        override fun getSupportedDynamicRanges() = setOf(DynamicRange.SDR)
        override fun isHighSpeedSupported() = false
        override fun getSupportedHighSpeedFrameRateRanges() = emptySet<Range<Int>>()
        override fun getSupportedHighSpeedFrameRateRangesFor(size: Size) = emptySet<Range<Int>>()
        override fun getSupportedHighSpeedResolutions() = emptyList<Size>()
        override fun getSupportedHighSpeedResolutionsFor(fpsRange: Range<Int>) = emptyList<Size>()
        override fun getSensorRect() = Rect(0, 0, 1280, 720)
        override fun isPreviewStabilizationSupported() = false
        override fun isVideoStabilizationSupported() = false
        override fun getSensorRotationDegrees() = 0
        override fun getSensorRotationDegrees(relativeRotation: Int) = 0
        override fun hasFlashUnit() = false
        override fun getTorchState(): LiveData<Int> = MutableLiveData(TorchState.OFF)
        /**
         * The zoom state here holds no value, unlike a real camera's info, whose zoom LiveData
         * holds a ZoomState from the start.
         */
        override fun getZoomState(): LiveData<ZoomState> = MutableLiveData()
        override fun getExposureState(): ExposureState = throw UnsupportedOperationException("stand-in camera: no exposure state")
        override fun getCameraState(): LiveData<CameraState> = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
        override fun getImplementationType() = CameraInfo.IMPLEMENTATION_TYPE_FAKE
        override fun getCameraSelector(): CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        private fun profile(width: Int, height: Int): EncoderProfilesProxy = EncoderProfilesProxy.ImmutableEncoderProfilesProxy.create(
            30, MediaRecorder.OutputFormat.MPEG_4, emptyList(),
            listOf(EncoderProfilesProxy.VideoProfileProxy.create(MediaRecorder.VideoEncoder.H264, MediaFormat.MIMETYPE_VIDEO_AVC,
                width * height * 4, 30, width, height, EncoderProfilesProxy.CODEC_PROFILE_NONE,
                EncoderProfilesProxy.VideoProfileProxy.BIT_DEPTH_8, EncoderProfiles.VideoProfile.YUV_420,
                EncoderProfiles.VideoProfile.HDR_NONE)),
        )
    }

    // CamcorderProfile's qualities.
    private const val QUALITY_LOW = 0
    private const val QUALITY_HIGH = 1
    private const val QUALITY_480P = 4
    private const val QUALITY_720P = 5

    /** Takes the camera's frames on its surface and hands the Recorder one encoded key frame a second. */
    private class VideoEncoder(private val executor: Executor, config: EncoderConfig) : Encoder, Encoder.SurfaceInput {
        private val videoConfig = config as VideoEncoderConfig
        private val surface = InputSurface()
        private val handler = Handler(Looper.getMainLooper())
        private val released = SettableFuture.create<Void>()
        private var callback: EncoderCallback = EncoderCallback.EMPTY
        private var callbackExecutor: Executor = executor
        private var running = false
        private val nextFrame = Runnable { frame() }

        override fun getInput(): Encoder.EncoderInput = this
        override fun setOnSurfaceUpdateListener(executor: Executor, listener: Encoder.SurfaceInput.OnSurfaceUpdateListener) {
            executor.execute { listener.onSurfaceUpdate(surface) }
        }
        override fun getEncoderInfo(): EncoderInfo = Info
        override fun getConfiguredBitrate() = videoConfig.bitrate
        override fun setEncoderCallback(callback: EncoderCallback, executor: Executor) {
            this.callback = callback
            callbackExecutor = executor
        }

        override fun start() {
            handler.post {
                if (running) return@post
                running = true
                callbackExecutor.execute {
                    callback.onEncodeStart()
                    callback.onOutputConfigUpdate(OutputConfig { videoConfig.toMediaFormat() })
                }
                frame()
            }
        }

        private fun frame() {
            if (!running) return
            val data = Frame(SystemClock.uptimeMillis() * 1000)
            callbackExecutor.execute { callback.onEncodedData(data) }
            handler.postDelayed(nextFrame, FRAME_INTERVAL_MS)
        }

        override fun stop() = stop(Encoder.NO_TIMESTAMP)
        /**
         * The expected stop time is ignored: unlike a real encoder, which drops data stamped after
         * that time, this one stops on its next main-looper turn, whatever the argument.
         */
        override fun stop(expectedStopTimeUs: Long) {
            handler.post {
                if (!running) return@post
                running = false
                handler.removeCallbacks(nextFrame)
                callbackExecutor.execute { callback.onEncodeStop() }
            }
        }

        override fun pause() {
            handler.post {
                running = false
                handler.removeCallbacks(nextFrame)
                callbackExecutor.execute { callback.onEncodePaused() }
            }
        }

        override fun release() {
            handler.post {
                running = false
                handler.removeCallbacks(nextFrame)
                surface.open = false
                surface.release()
                released.set(null)
            }
        }

        override fun getReleasedFuture(): ListenableFuture<Void> = released
        /**
         * Nothing is requested, unlike a real encoder, which asks the codec for a sync frame; here
         * every frame is already a key frame.
         */
        override fun requestKeyFrame() {}

        private object Info : VideoEncoderInfo {
            override fun getName() = "standin.video.encoder"
            override fun canSwapWidthHeight() = true
            /**
             * Any size counts as supported here, unlike a real encoder's info, which checks the
             * codec's capabilities.
             */
            override fun isSizeSupported(width: Int, height: Int) = true
            override fun getSupportedWidths(): Range<Int> = Range(16, 4096)
            override fun getSupportedHeights(): Range<Int> = Range(16, 4096)
            override fun getSupportedWidthsFor(height: Int): Range<Int> = supportedWidths
            override fun getSupportedHeightsFor(width: Int): Range<Int> = supportedHeights
            override fun getWidthAlignment() = 2
            override fun getHeightAlignment() = 2
            override fun getSupportedBitrateRange(): Range<Int> = Range(1, 100_000_000)
        }
    }

    /** The encoder's input surface: valid until the encoder is released (a SurfaceTexture's surface is not, here). */
    private class InputSurface : Surface(SurfaceTexture(0)) {
        @Volatile
        var open = true

        override fun isValid() = open
    }

    /** One key frame of made-up data. */
    private class Frame(private val presentationTimeUs: Long) : EncodedData {
        private val bytes = ByteBuffer.wrap(ByteArray(256) { it.toByte() })
        private val closed = SettableFuture.create<Void>()
        private val info = MediaCodec.BufferInfo().apply { set(0, bytes.capacity(), presentationTimeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME) }

        override fun getByteBuffer(): ByteBuffer = bytes.duplicate()
        override fun getBufferInfo() = info
        override fun getPresentationTimeUs() = presentationTimeUs
        override fun size() = bytes.capacity().toLong()
        override fun isKeyFrame() = true
        /**
         * Closing only completes the closed future; a real encoder's data would also hand its
         * buffer back to the codec.
         */
        override fun close() { closed.set(null) }
        override fun getClosedFuture(): ListenableFuture<Void> = closed
    }
}
