package app.download

import app.core.getTopLevelDomain

private fun DirectoryNameProvider.directoryForExtension(
    fileName: String
): String {
    val imagesSuffixes = listOf("jpg", "jpeg", "png")
    val videoSuffixes = listOf("mp4")
    val tld = fileName.getTopLevelDomain()
    // Matching is exact and case-sensitive. An empty result goes to pictures, and any unlisted
    // suffix goes to documents.
    return when {
        tld.isEmpty() -> getPicturesDirectoryName()
        imagesSuffixes.contains(tld) -> getPicturesDirectoryName()
        videoSuffixes.contains(tld) -> getMoviesDirectoryName()
        else -> getDocumentsDirectoryName()
    }
}

fun DirectoryNameProvider.directoryForFileName(
    fileName: String
): String {
    return directoryForExtension(fileName)
}
