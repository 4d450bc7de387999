/*
 * Describes one file to download: its name, source URL, a time and the directory name it belongs
 * in.
 */
package app.download

import kotlinx.datetime.Instant

data class DownloadableFileModel(
    val name: String,
    val url: String,
    val timestamp: Instant,
    val directory: String,
)
