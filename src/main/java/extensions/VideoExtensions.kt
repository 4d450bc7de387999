package extensions

import androidx.camera.core.AspectRatio
import androidx.camera.video.Quality

/**
 * The CameraX aspect ratio a recording quality is captured in: 16:9 for UHD, FHD and HD, 4:3 for
 * SD and any other quality.
 */
fun Quality.getAspectRatio(): Int =
    when (this) {
        Quality.UHD, Quality.FHD, Quality.HD -> AspectRatio.RATIO_16_9
        else -> AspectRatio.RATIO_4_3
    }

/**
 * The same ratio as a ConstraintLayout dimensionRatio for a preview box, turned upright in
 * portrait: "V,9:16" or "V,3:4" in portrait, "H,16:9" or "H,4:3" in landscape.
 */
fun Quality.getAspectRatio(portrait: Boolean): String {
    val (long, short) = if (getAspectRatio() == AspectRatio.RATIO_16_9) 16 to 9 else 4 to 3
    return if (portrait) "V,$short:$long" else "H,$long:$short"
}

/**
 * A recorded duration in whole seconds (what the recorder passes) as minutes and seconds, e.g. 75
 * gives "01:15".
 */
fun Long.millisToDisplay(): String = "%02d:%02d".format(this / 60, this % 60)
