/*
 * One file ready for upload: its entry, name, target directory, kind and MIME type.
 */
package app.callback

data class UploadableFileInfo(
    val entryId: String,
    val name: String,
    val directory: String,
    val type: UploadFileType,
    val mimeType: String,
)
