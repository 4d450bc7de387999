/*
 * Maps a file name's extension to a MIME type using Android's MimeTypeMap, and uses image/jpeg
 * when no type is found.
 */
package app.download

import android.webkit.MimeTypeMap
import app.core.getFileExtension

class MimeTypeResolver {

    fun resolveMimeType(fileName: String): String {
        val extension = fileName.getFileExtension()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "image/jpeg"
    }
}
