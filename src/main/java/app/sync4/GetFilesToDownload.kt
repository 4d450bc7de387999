/*
 * Carries a file's name, url and timestamp; only filename may be null.
 */
package app.sync4

import app.time.Timestamp

data class GetFilesToDownload(
    val filename: String?,
    val url: String,
    val timestamp : Timestamp
)
