/*
 * Decodes the image file at a path into a Bitmap with BitmapFactory.decodeFile, which yields null
 * when the file cannot be decoded.
 */
package com.belvania.fieldtrials.overview.edit.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class BitmapDecoder : BitmapDecoderInterface {
    override fun decodeBitmap(path: String): Bitmap? {
        return BitmapFactory.decodeFile(path)
    }
}
