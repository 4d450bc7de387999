package app.download2

import app.callback.UploadableFileInfo
import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse

/**
 * Sends one file to the upload target the server handed out (its URL and headers); true when the
 * target took it.
 */
interface Downloader {
    suspend fun download(fileConfig: UploadableFileInfo, upload: UploadURLResponse): Boolean
}
