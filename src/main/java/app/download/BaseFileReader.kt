/*
 * Loads a whole file into a byte array on the given dispatcher, while each subclass decides how a
 * file name and directory name map to a path.
 */
package app.download

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.buffer

abstract class BaseFileReader(
    private val fileSystem: FileSystem,
    private val dispatcher: CoroutineDispatcher
) {
    abstract fun findFile(fileName: String, directoryName: String): Path?

    suspend fun readFileBytes(fileName: String, directoryName: String) =
        withContext(dispatcher) {
            // The result is null when no path is found, the path does not exist, or it points to a
            // directory.
            findFile(fileName, directoryName)?.takeIf {
                with(fileSystem) { exists(it) && !metadata(it).isDirectory }
            }?.let { path ->
                fileSystem.source(path).buffer().use { source -> source.readByteArray() }
            }
        }
}
