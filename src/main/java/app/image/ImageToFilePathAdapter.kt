/*
 * Turns a bare image filename into a path string by having BaseFileReader look it up in the
 * documents directory.
 */
package app.image

import app.download.BaseFileReader
import app.download.DirectoryNameProvider

class ImageToFilePathAdapter(
    private val fileReader: BaseFileReader,
    private val directoryNameProvider: DirectoryNameProvider,
) {
    fun resolvePath(filename: String): String =
        fileReader.findFile(filename, directoryNameProvider.getDocumentsDirectoryName()).toString()
}
