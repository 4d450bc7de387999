package app.download2

import app.download.BaseFileReader
import app.callback.UploadableFileInfo
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse

class FileDownloader(
    private val client: HttpClient,
    private val fileReader: BaseFileReader,
    private val dispatcher: CoroutineDispatcher,
) : Downloader {

    /**
     * Returns true only for a 2xx status; the file read and the request both run on the injected
     * dispatcher.
     */
    override suspend fun download(fileConfig: UploadableFileInfo, upload: UploadURLResponse): Boolean = withContext(dispatcher) {
        // 1. parse headers
        val headers = upload.headers.parseEntries()

        // 2. build & send HTTP request with the file bytes as body
        client.post(upload.url) {
            headers.forEach { (k, v) -> header(k, v) }
            // The whole file is loaded into memory as the body.
            setBody(fileReader.readFileBytes(fileConfig.name, fileConfig.directory))
            contentType(ContentType.parse(fileConfig.mimeType))
        }.status.isSuccess()
    }

    // Parses "key: value" entries; entries that don't split into exactly two parts are skipped.
    private fun List<String>.parseEntries(): List<Pair<String, String>> =
        this.mapNotNull {
            // Only the first colon splits, so a value that holds a colon stays whole: "Host: a:80"
            // gives ["Host", "a:80"].
            it
                .split(":", limit = 2).map { string -> string.trim() }
                .takeIf { it.count() == 2 }
                ?.let { parts -> parts[0] to parts[1] }
        }
}
