// Stand-in for the device's camera (there is no camera hardware under Robolectric), not a real device: a back and a
// front camera that see one picture. androidx.camera.lifecycle.ProcessCameraProvider (stand-in beside it) shows that picture to
// the bound image analysis, frame after frame, as YUV_420_888 images the way CameraX hands them on.
package standin.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

object StandInCamera {
    /** What the cameras see; null: the device has no camera. */
    @Volatile
    @JvmStatic
    var scene: Bitmap? = null

    /** One frame of what the camera sees; [onClose] runs when the analyzer closes it. */
    internal fun frame(scene: Bitmap, onClose: () -> Unit): ImageProxy = Frame(YuvImage(scene), onClose)

    /** The picture as YUV_420_888: luminance in the Y plane, neutral chroma in U and V (half size each way). */
    private class YuvImage(scene: Bitmap) : Image() {
        private val width = scene.width
        private val height = scene.height
        private val timestamp = System.nanoTime()
        private val planes: Array<Plane>

        init {
            val luma = ByteArray(width * height)
            for (y in 0 until height) for (x in 0 until width) {
                val c = scene.getPixel(x, y)
                luma[y * width + x] = ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000).toByte()
            }
            val chroma = ByteArray(((width + 1) / 2) * ((height + 1) / 2)) { 128.toByte() }
            planes = arrayOf(YuvPlane(luma, width), YuvPlane(chroma, (width + 1) / 2), YuvPlane(chroma.copyOf(), (width + 1) / 2))
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    private class YuvPlane(private val data: ByteArray, private val rowStride: Int) : Image.Plane() {
        private val buffer = ByteBuffer.wrap(data)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }

    private class Frame(private val image: YuvImage, private val onClose: () -> Unit) : ImageProxy {
        private var crop = Rect(0, 0, image.width, image.height)
        private val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = image.timestamp
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        private val planes = image.planes.map { plane ->
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = plane.rowStride
                override fun getPixelStride() = plane.pixelStride
                override fun getBuffer(): ByteBuffer = plane.buffer
            }
        }.toTypedArray<ImageProxy.PlaneProxy>()

        override fun close() = onClose()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, image.width, image.height) }
        override fun getFormat() = image.format
        override fun getHeight() = image.height
        override fun getWidth() = image.width
        override fun getPlanes() = planes
        override fun getImageInfo() = info
        override fun getImage(): Image = image
    }
}
