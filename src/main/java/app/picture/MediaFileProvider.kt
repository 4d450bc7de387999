package app.picture

import android.content.Context
import android.net.Uri
import app.media.FileManager
import java.io.File

/**
 * The measurement form's files, kept by [FileManager]: pictures and signatures in Pictures,
 * documents in Documents, videos in Movies. The lookups return null when the file does not exist.
 */
class MediaFileProvider(private val fileManager: FileManager) : FileProvider2 {
    /** A video already taken. */
    override fun getCacheFile(name: String): File? = fileManager.existingVideoFile(name)

    /** A new picture file for the camera or a signature; null when storage is not available. */
    override fun getDirectory(context: Context): File? = fileManager.createCameraImageFile(context)

    /** A picture or signature already taken. */
    override fun getThumbnailFile(name: String): File? = fileManager.existingPictureFile(name)

    /** A document already attached. */
    override fun getTempFile(temp: String): File? = fileManager.existingDocumentFile(temp)

    /** Copies the picked document into Documents; null when it cannot be read. */
    override fun getFileForUri(context: Context, uri: Uri): File? = fileManager.importDocument(context, uri)
}
