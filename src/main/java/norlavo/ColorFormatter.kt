/*
 * Converts an ARGB color int into a CSS-style color string and picks the form from the alpha
 * value.
 */
package norlavo

import android.graphics.Color

internal object ColorFormatter {
    fun colorToString(color: Int): String {
        val alpha = Color.alpha(color)
        // Alpha 0 gives transparent. Alpha 255 gives #RRGGBB with alpha masked off, so 0xFF0000FF
        // gives #0000FF. Any other alpha gives rgba with alpha as a fraction, so 128 gives
        // 0.5019608.
        return when (alpha) {
            0 -> "transparent"
            255 -> "#%06X".format(color and 0xFFFFFF)
            else -> "rgba(${Color.red(color)}, ${Color.green(color)}, ${Color.blue(color)}, ${alpha / 255f})"
        }
    }
}
