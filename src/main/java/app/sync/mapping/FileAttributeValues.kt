package app.sync.mapping

/**
 * The four per-measurement columns a Fact stores for one API value (toValueUpdate): the value, its
 * unit, the file URL and whether the file is already on the server.
 */
data class FileAttributeValues(
    val value: String?,
    val unit: String?,
    val url: String?,
    val uploaded: Boolean
)
