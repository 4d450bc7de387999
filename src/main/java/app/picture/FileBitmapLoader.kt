package app.picture

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes the image file at the given path; null when it cannot be decoded as an image.
 */
class FileBitmapLoader : BitmapLoader {
    override fun loadBitmap(file: String): Bitmap? = BitmapFactory.decodeFile(file)
}
