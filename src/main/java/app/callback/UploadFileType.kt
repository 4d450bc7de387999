/*
 * Sealed set of upload kinds; measurement kinds carry an order, and one also carries an id.
 */
package app.callback

sealed class UploadFileType {
    data class MeasurementSingleFile(val order: Int) : UploadFileType()
    data class MeasurementMultipleFiles(val order: Int, val id: String) : UploadFileType()
    data object ExtraFile : UploadFileType()
}
