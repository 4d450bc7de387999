/*
 * Finds files in the app's external files directories on the device disk and hands their paths to
 * the base reader.
 */
package app.download

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class ExternalFileSystem(
    private val context: Context,
    dispatcher: CoroutineDispatcher
) : BaseFileReader(FileSystem.SYSTEM, dispatcher) {

    override fun findFile(fileName: String, directoryName: String): Path? {
        // The first non-null entry of getExternalFilesDirs is used, with getExternalFilesDir as a
        // fallback; a missing file yields null, so readFileBytes returns null.
        val externalFilesDir = context.getExternalFilesDirs(directoryName)
            .firstNotNullOfOrNull { it }
            ?: context.getExternalFilesDir(directoryName)

        val file = File(externalFilesDir, fileName)
        return if (file.exists()) file.absolutePath.toPath() else null
    }
}
