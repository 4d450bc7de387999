/*
 * Contract for decoding an image file path into a Bitmap, or null when decoding fails.
 */
package com.belvania.fieldtrials.overview.edit.data

import android.graphics.Bitmap

interface BitmapDecoderInterface {
    fun decodeBitmap(path: String): Bitmap?
}
