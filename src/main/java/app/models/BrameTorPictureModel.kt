/*
 * Holds one picture's description, file name and URL, keyed to brameTorId.
 */
package app.models


data class BrameTorPictureModel(
    val id: Int,
    val description: String,
    val filename: String,
    val fileUrl: String,
    val brameTorId: Int) : Model
