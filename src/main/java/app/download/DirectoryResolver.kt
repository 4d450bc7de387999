/*
 * Picks a standard directory name from a file's extension; the public function only forwards to
 * the private one.
 */
package app.download

import app.core.getFileExtension

private fun DirectoryNameProvider.directoryForExtension(
    fileName: String
): String {
    val imagesSuffixes = listOf("jpg", "jpeg", "png")
    val videoSuffixes = listOf("mp4")
    val extension = fileName.getFileExtension()
    // The extension is compared exactly with the lists: empty, jpg, jpeg or png give pictures, mp4
    // gives movies, anything else gives documents.
    return when {
        extension.isEmpty() -> getPicturesDirectoryName()
        imagesSuffixes.contains(extension) -> getPicturesDirectoryName()
        videoSuffixes.contains(extension) -> getMoviesDirectoryName()
        else -> getDocumentsDirectoryName()
    }
}

fun DirectoryNameProvider.directoryForFileName(
    fileName: String
): String {
    return directoryForExtension(fileName)
}
