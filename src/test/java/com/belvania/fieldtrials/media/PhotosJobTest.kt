package com.belvania.fieldtrials.media

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.inappmessaging.storage.QueueDao
import app.media.FileManager
import app.media.PreferenceSettings
import app.trial3.Extra
import app.valdalor.PageEditorView
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.CameraActivity
import com.belvania.fieldtrials.activities.FactMeasureActivity
import com.belvania.fieldtrials.activities.PictureActivity
import com.belvania.fieldtrials.activities.VideoRecorderActivity
import com.belvania.fieldtrials.mvvm.ui.qrreader.QRReaderActivity
import com.belvania.fieldtrials.overview.OverviewScreen
import com.belvania.fieldtrials.utils.Dao
import com.github.chrisbanes.photoview.PhotoView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import standin.camera.StandInCamera
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/**
 * Photos, video and QR reading, each from the screen the app opens for it (the signature: the measurement
 * form's, MeasurementFormJobTest). The camera app is
 * played by the test (Robolectric records the capture intent; the test writes the photo at its EXTRA_OUTPUT uri and
 * answers), the GPS by Robolectric's LocationManager behind the fused-location stand-in, the QR camera by
 * standin.camera.StandInCamera looking at a QR image the test makes, decoded by the ML Kit stand-in through ZXing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosJobTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun mountStorage() {
        // The device's shared storage, where the app keeps its pictures and videos, is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun lookAway() {
        StandInCamera.scene = null
    }

    /**
     * The picture measurement's screen (PictureActivity, opened by PictureWidget with MediaProvider's camera extras)
     * takes a photo through CameraActivity and the camera app; the 1600x1200 photo is resized to the 800x600 asked
     * for, carries the GPS fix of the form's location tracking (its altitude too) in its EXIF, and its name goes back
     * as the value.
     */
    @Test
    fun photoIsTakenResizedAndLocated() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val output = FileManager.getInstance().createCameraImageFile(app)!!
        val open = Intent(app, PictureActivity::class.java)
            .putExtra(CameraActivity.EXTRA_OUTPUT_PATH, output.absolutePath)
            .putExtra(CameraActivity.EXTRA_RESIZE_WIDTH, 800)
            .putExtra(CameraActivity.EXTRA_RESIZE_HEIGHT, 600)
        ActivityScenario.launchActivityForResult<PictureActivity>(open).use { form ->
            // The measurement form tracks the GPS (hostsRouter); the device has a fix.
            form.onActivity { it.locationTracker.setLocationTrackingEnabled(true) }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.137; longitude = -11.575; altitude = 520.0; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle()
            lateinit var toCamera: Intent
            form.onActivity {
                it.findViewById<android.view.View>(R.id.capture_button)!!.performClick()
                toCamera = shadowOf(it).nextStartedActivityForResult.intent
            }

            val cameraResult = ActivityScenario.launchActivityForResult<CameraActivity>(toCamera).use { camera ->
                camera.onActivity { activity ->
                    val capture = shadowOf(activity).nextStartedActivityForResult.intent
                    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
                    // The camera app writes its photo where it was told.
                    val uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                    app.contentResolver.openOutputStream(uri)!!.use { photo(1600, 1200).compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
                }
                waitFor { camera.finishing() }
                camera.result
            }

            assertEquals(Activity.RESULT_OK, cameraResult.resultCode)
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(output.absolutePath, size)
            assertEquals(800 to 600, size.outWidth to size.outHeight)
            val latLong = ExifInterface(output.absolutePath).latLong
            assertNotNull("GPS in the photo's EXIF", latLong)
            assertEquals(48.137, latLong!![0], 1e-4)
            assertEquals(-11.575, latLong[1], 1e-4)
            assertEquals(520.0, ExifInterface(output.absolutePath).getAltitude(0.0), 1e-3)

            form.onActivity { shadowOf(it).receiveResult(toCamera, cameraResult.resultCode, cameraResult.resultData) }
            assertEquals(Activity.RESULT_OK, form.result.resultCode)
            assertTrue(form.result.resultData.getStringExtra(FactMeasureActivity.EXTRA_RESULT)!!.contains(output.name))
        }
    }

    /**
     * A photo the picture screen keeps at its own size (no resize asked) is moved to the output path and carries the
     * GPS fix in its EXIF too.
     */
    @Test
    fun photoKeptAtItsOwnSizeIsLocated() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val output = FileManager.getInstance().createCameraImageFile(app)!!
        val open = Intent(app, PictureActivity::class.java).putExtra(CameraActivity.EXTRA_OUTPUT_PATH, output.absolutePath)
        ActivityScenario.launchActivityForResult<PictureActivity>(open).use { form ->
            form.onActivity { it.locationTracker.setLocationTrackingEnabled(true) }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.137; longitude = -11.575; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle()
            lateinit var toCamera: Intent
            form.onActivity {
                it.findViewById<android.view.View>(R.id.capture_button)!!.performClick()
                toCamera = shadowOf(it).nextStartedActivityForResult.intent
            }
            assertEquals(Activity.RESULT_OK, takePhotoIn(toCamera).resultCode)
            val latLong = ExifInterface(output.absolutePath).latLong
            assertNotNull("GPS in the photo's EXIF", latLong)
            assertEquals(48.137, latLong!![0], 1e-4)
            assertEquals(-11.575, latLong[1], 1e-4)
        }
    }

    /**
     * Save-to-gallery on (the settings' switch): a photo taken at its own size (no resize asked) is moved to the
     * output path and a copy goes into the device gallery's DCIM/Camera (MediaStore).
     */
    @Test
    fun takenPhotoIsCopiedToTheGallery() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        PreferenceSettings.getInstance().setSaveImagesToGallery(true)
        val media = shadowOf(app.contentResolver)
        // The gallery's first new row (Robolectric numbers a resolver's inserts from 1) is written here.
        val gallery = ByteArrayOutputStream()
        media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        val output = FileManager.getInstance().createCameraImageFile(app)!!
        val open = Intent(app, CameraActivity::class.java)
            .putExtra(CameraActivity.EXTRA_CAPTURE_PHOTO, true)
            .putExtra(CameraActivity.EXTRA_OUTPUT_PATH, output.absolutePath)
        assertEquals(Activity.RESULT_OK, takePhotoIn(open).resultCode)
        val insert = media.insertStatements.single { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        assertEquals(output.name, insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("DCIM/Camera", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertArrayEquals(output.readBytes(), gallery.toByteArray())
    }

    /**
     * The pictures of an observation in the overview (its editor's preview opens the picture pages, PicturePresenter):
     * a tap on the empty page takes a photo through CameraActivity at the dataset's picture size (1600x1200); the page
     * shows it (Glide); a tap on it shows it full screen (PhotoViewController, PhotoView); back on the pages, the
     * page selected and its delete action takes the photo off the cell's stored extra.
     */
    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    fun overviewPicturesAreShownFullscreenAndDeleted() = OverviewScreen().use { screen ->
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        fun extras() = GlobalContext.get().get<QueueDao>().listQueue().map { it as Extra }.filter { !it.isDeleted }
        screen.tap(screen.cells("Plant height")[0])
        screen.tap(screen.byId(R.id.empty_image))
        screen.tap(screen.byId(R.id.page_background))
        val toCamera = screen.onScreen { shadowOf(it).nextStartedActivityForResult.intent }
        val result = takePhotoIn(toCamera, photo(2000, 1500))
        screen.onScreen { shadowOf(it).receiveResult(toCamera, result.resultCode, result.resultData) }
        screen.waitUntil { extras().any { it.filename != null } }
        val name = extras().single().filename
        assertEquals(File(toCamera.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH)!!).name, name)
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(FileManager.getInstance().pictureFile(name).absolutePath, size)
        assertEquals(1600 to 1200, size.outWidth to size.outHeight)
        assertEquals("1 / 1", (screen.byId<android.widget.TextView>(R.id.page_count_view)).text.toString())
        val pages = screen.all().first { it is PageEditorView && it.isShown }
        val page = screen.views(pages).first { it.id == R.id.image } as ImageView
        screen.waitUntil { page.drawable != null }

        screen.tap(page)
        val fullscreen = screen.all().first { it is PhotoView && it.isShown } as ImageView
        screen.waitUntil { fullscreen.drawable != null }
        screen.onScreen { it.onBackPressed() }
        screen.idle()
        assertFalse(fullscreen.isShown)

        screen.tap(screen.all().first { it.id == R.id.highlight_view && it.isShown })
        screen.tap(screen.byId(R.id.pick_image_button))
        screen.waitUntil { extras().single().filename == null }
        assertEquals("1 / 1", (screen.byId<android.widget.TextView>(R.id.page_count_view)).text.toString())
    }

    /** Plays the camera app for a CameraActivity started with [toCamera]: the photo [taken]; CameraActivity's result. */
    private fun takePhotoIn(toCamera: Intent, taken: Bitmap = photo(1600, 1200)): Instrumentation.ActivityResult =
        ActivityScenario.launchActivityForResult<CameraActivity>(toCamera).use { camera ->
            camera.onActivity { activity ->
                val capture = shadowOf(activity).nextStartedActivityForResult.intent
                val uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                app.contentResolver.openOutputStream(uri)!!.use { taken.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
            }
            waitFor { camera.finishing() }
            camera.result
        }

    private fun <T : android.view.View> waitForView(scenario: ActivityScenario<out Activity>, id: Int): T {
        var view: T? = null
        waitFor(advance = true) { scenario.onActivity { view = it.findViewById(id) }; view != null }
        return view!!
    }

    /**
     * A photo picked from the gallery instead: the picked image is copied in and resized, a portrait one to the
     * portrait box (600x800 for 800x600).
     */
    @Test
    fun galleryPickIsCopiedAndResized() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val picked = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "picked.jpg").apply {
            outputStream().use { photo(1200, 1600).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val output = FileManager.getInstance().createCameraImageFile(app)!!
        val open = Intent(app, CameraActivity::class.java)
            .putExtra(CameraActivity.EXTRA_CAPTURE_PHOTO, true)
            .putExtra(CameraActivity.EXTRA_OUTPUT_PATH, output.absolutePath)
            .putExtra(CameraActivity.EXTRA_FROM_GALLERY, true)
            .putExtra(CameraActivity.EXTRA_RESIZE_WIDTH, 800)
            .putExtra(CameraActivity.EXTRA_RESIZE_HEIGHT, 600)
        ActivityScenario.launchActivityForResult<CameraActivity>(open).use { camera ->
            camera.onActivity {
                val pick = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
                val uri = FileProvider.getUriForFile(app, "com.belvania.evrivel.app.fileprovider", picked)
                shadowOf(it).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
            }
            waitFor { camera.finishing() }
            assertEquals(Activity.RESULT_OK, camera.result.resultCode)
        }
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(output.absolutePath, size)
        assertEquals(600 to 800, size.outWidth to size.outHeight)
    }

    /**
     * A capture the user cancels in the camera app gives the camera's own code back (RESULT_CANCELED) and no photo;
     * a gallery pick that returns nothing ends with the code's failure result (2).
     */
    @Test
    fun cancelledCaptureGivesTheCodesResult() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        for ((fromGallery, expected) in listOf(false to Activity.RESULT_CANCELED, true to 2)) {
            val output = FileManager.getInstance().createCameraImageFile(app)!!.also { it.delete() }
            val open = Intent(app, CameraActivity::class.java)
                .putExtra(CameraActivity.EXTRA_CAPTURE_PHOTO, true)
                .putExtra(CameraActivity.EXTRA_OUTPUT_PATH, output.absolutePath)
                .putExtra(CameraActivity.EXTRA_FROM_GALLERY, fromGallery)
                .putExtra(CameraActivity.EXTRA_RESULT_IDENTIFIER, 7)
            ActivityScenario.launchActivityForResult<CameraActivity>(open).use { camera ->
                camera.onActivity {
                    val capture = shadowOf(it).nextStartedActivityForResult.intent
                    shadowOf(it).receiveResult(capture, Activity.RESULT_CANCELED, null)
                }
                idle()
                assertEquals(expected, camera.result.resultCode)
                assertEquals(output.absolutePath, camera.result.resultData.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH))
                assertEquals(7, camera.result.resultData.getIntExtra(CameraActivity.EXTRA_RESULT_IDENTIFIER, -1))
                assertFalse(output.exists())
            }
        }
    }

    /**
     * The QR reader the main screen opens: the camera looks at a plot's QR code; the code is read and handed back
     * with result code 2 under extra_key_qr.
     */
    @Test
    fun qrCodeOfAPlotIsRead() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.scene = qrCode("4711-12-3")
        ActivityScenario.launchActivityForResult<QRReaderActivity>(Intent(app, QRReaderActivity::class.java)).use { reader ->
            waitFor(advance = true) { reader.finishing() }
            assertEquals(QRReaderActivity.RESULT_QR_READ, reader.result.resultCode)
            assertEquals("4711-12-3", reader.result.resultData.getStringExtra("extra_key_qr"))
        }
    }

    /** Camera permission refused: the photo screen and the QR reader close without a photo or a code. */
    @Test
    fun refusedCameraClosesWithoutResult() {
        val photo = Intent(app, CameraActivity::class.java).putExtra(CameraActivity.EXTRA_CAPTURE_PHOTO, true)
            .putExtra(CameraActivity.EXTRA_OUTPUT_PATH, File(app.cacheDir, "never.jpg").absolutePath)
        for (open in listOf(photo, Intent(app, QRReaderActivity::class.java))) {
            ActivityScenario.launchActivityForResult<Activity>(open).use { screen ->
                idle()
                screen.onActivity {
                    val ask = shadowOf(it).lastRequestedPermission
                    assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
                    it.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
                }
                idle()
                assertEquals(Activity.RESULT_CANCELED, screen.result.resultCode)
                // The photo screen hands its extras (the output path) back on every exit; the QR reader nothing.
                if (open === photo) assertEquals(photo.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH),
                    screen.result.resultData.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH))
                else assertEquals(null, screen.result.resultData)
            }
        }
    }

    /**
     * Video: CameraActivity opens the recorder with the temp file and the 60 s limit; on a device without a camera
     * the recorder gives up (RESULT_CANCELED), which CameraActivity hands back without a video.
     */
    @Test
    fun videoRecorderWithoutCameraCancels() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val output = FileManager.getInstance().createCameraVideoFile(app)!!.also { it.delete() }
        val open = Intent(app, CameraActivity::class.java)
            .putExtra(CameraActivity.EXTRA_CAPTURE_VIDEO, true)
            .putExtra(CameraActivity.EXTRA_OUTPUT_PATH, output.absolutePath)
        ActivityScenario.launchActivityForResult<CameraActivity>(open).use { camera ->
            lateinit var toRecorder: Intent
            camera.onActivity { toRecorder = shadowOf(it).nextStartedActivityForResult.intent }
            assertEquals(VideoRecorderActivity::class.java.name, toRecorder.component!!.className)
            assertEquals(60, toRecorder.getIntExtra("extra_duration_limit", 0))
            assertTrue(toRecorder.getStringExtra("extra_output_path")!!.isNotEmpty())

            val recorded = ActivityScenario.launchActivityForResult<VideoRecorderActivity>(toRecorder).use { recorder ->
                waitFor { recorder.finishing() }
                recorder.result
            }
            assertEquals(Activity.RESULT_CANCELED, recorded.resultCode)
            camera.onActivity { shadowOf(it).receiveResult(toRecorder, recorded.resultCode, recorded.resultData) }
            idle()
            assertEquals(Activity.RESULT_CANCELED, camera.result.resultCode)
            assertFalse(output.exists())
        }
    }

    /**
     * Video on a device with a back and a front camera: switched to the other camera, Start records what it sees (the
     * stop button comes up), Stop ends the clip; the recorder returns its file, which CameraActivity moves to the
     * output path.
     */
    @Test
    fun videoIsRecordedUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.scene = photo(320, 240)
        val output = FileManager.getInstance().createCameraVideoFile(app)!!.also { it.delete() }
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000) // the device's free storage
        val open = Intent(app, CameraActivity::class.java)
            .putExtra(CameraActivity.EXTRA_CAPTURE_VIDEO, true)
            .putExtra(CameraActivity.EXTRA_OUTPUT_PATH, output.absolutePath)
        ActivityScenario.launchActivityForResult<CameraActivity>(open).use { camera ->
            lateinit var toRecorder: Intent
            camera.onActivity { toRecorder = shadowOf(it).nextStartedActivityForResult.intent }
            val recorded = ActivityScenario.launchActivityForResult<VideoRecorderActivity>(toRecorder).use { recorder ->
                val switch = waitForView<android.view.View>(recorder, R.id.button_switch_camera)
                waitFor(advance = true) { switch.isEnabled && switch.hasOnClickListeners() }
                // The front camera is bound in place of the back one; the buttons come back once it is.
                recorder.onActivity { switch.performClick() }
                waitFor(advance = true) { switch.isEnabled }
                startRecording(recorder)
                seconds(3)
                recorder.onActivity { it.findViewById<android.view.View>(R.id.button_stop_record)!!.performClick() }
                waitFor(advance = true) { recorder.finishing() }
                recorder.result
            }
            assertEquals(Activity.RESULT_OK, recorded.resultCode)
            camera.onActivity { shadowOf(it).receiveResult(toRecorder, recorded.resultCode, recorded.resultData) }
            idle()
            assertEquals(Activity.RESULT_OK, camera.result.resultCode)
            assertTrue("the clip is written", output.length() > 0)
        }
    }

    /** A recording left running stops itself at the time limit CameraActivity sets (60 s) and returns its clip. */
    @Test
    fun videoStopsAtTheTimeLimit() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.scene = photo(320, 240)
        val clip = FileManager.getInstance().createCameraVideoFile(app)!!.also { it.delete() }
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000)
        val open = VideoRecorderActivity.createIntent(app, clip.absolutePath, 60)
        ActivityScenario.launchActivityForResult<VideoRecorderActivity>(open).use { recorder ->
            startRecording(recorder)
            seconds(58)
            assertFalse(recorder.finishing())
            seconds(4)
            waitFor(advance = true) { recorder.finishing() }
            assertEquals(Activity.RESULT_OK, recorder.result.resultCode)
            assertEquals(clip.absolutePath, recorder.result.resultData.getStringExtra("extra_output_path"))
        }
        assertTrue("the clip is written", clip.length() > 0)
    }

    /** Waits for the camera to be bound, taps Start and waits for the recording to begin (the stop button shows). */
    private fun startRecording(recorder: ActivityScenario<VideoRecorderActivity>) {
        val start = waitForView<android.view.View>(recorder, R.id.button_start_record)
        waitFor(advance = true) { start.isEnabled && start.hasOnClickListeners() }
        recorder.onActivity { start.performClick() }
        val stop = waitForView<android.view.View>(recorder, R.id.button_stop_record)
        waitFor(advance = true) { stop.visibility == android.view.View.VISIBLE }
    }

    /** Lets the device's clock run for [n] seconds, the recorder's background work keeping up. */
    private fun seconds(n: Int) = repeat(n * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The screen has ended itself (Robolectric does not always go on to destroy it). */
    private fun <A : Activity> ActivityScenario<A>.finishing(): Boolean {
        if (state == androidx.lifecycle.Lifecycle.State.DESTROYED) return true
        var finishing = false
        onActivity { finishing = it.isFinishing }
        return finishing
    }

    /** Runs the main looper (and its clock, with [advance]) while background work finishes, until [done]. */
    private fun waitFor(advance: Boolean = false, done: () -> Boolean) {
        val until = System.currentTimeMillis() + AppSteps.TIMEOUT
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            if (advance) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) else idle()
            Thread.sleep(10)
        }
    }

    private fun photo(width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(60, 140, 60)) }

    private fun qrCode(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        return Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until width) for (y in 0 until height) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
