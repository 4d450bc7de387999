/*
 * Decodes an image file, located through ImageToFilePathAdapter, into a PixelBuffer of packed ARGB
 * ints, and returns null when the file cannot be decoded or the pixel copy throws.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import canopy.PixelBuffer

class BitmapPixelLoader(
    private val pathAdapter: ImageToFilePathAdapter,
) {
    fun loadPixels(filename: String): PixelBuffer? {
        // decodeFile yields null when the file is missing or cannot be decoded
        val bitmap: Bitmap = BitmapFactory.decodeFile(pathAdapter.resolvePath(filename)) ?: return null
        // The stride equals the width, so rows sit back to back: a 4x3 bitmap fills all 12 slots.
        val pixels = IntArray(bitmap.width * bitmap.height)
        return runCatching {
            bitmap.getPixels(
                pixels,
                0,
                bitmap.width,
                0,
                0,
                bitmap.width,
                bitmap.height,
            )
            PixelBuffer(pixels = pixels)
        }.getOrNull()
    }
}
