/*
 * Holds one extra record: an optional location fix, an optional file and comment, sync bookkeeping
 * flags, and the dimension entries that place it within a dataset.
 */
package app.models

import kotlinx.datetime.Instant

data class ExtraModel(
    override val id: String,
    override val timestamp: Instant,
    val createdTimestamp: Instant,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val horizontalAccuracy: Double?,
    val verticalAccuracy: Double?,
    val locationValidUntil: Instant?,
    val updatedAttributes: List<String>?,
    val filename: String?,
    val url: String?,
    val comment: String?,
    val state: SyncState,
    val isCreatedLocally: Boolean,
    val isDeleted: Boolean,
    val isUploaded: Boolean,
    val historyId: String,
    val referenceDimensionId: String?,
    val visitId: String?,
    val datasetId: Int,
    val brameTorId: Int?,
    val factId: String?,
    val dimensions: List<EntryDimensionModel>,
) : Identifiable {
    /**
     * Content counts as empty only when both comment and filename are null or blank. Location and
     * dimensions are ignored, so a record with only coordinates still reports empty.
     */
    fun isContentEmpty(): Boolean {
        return (comment == null || comment.isBlank()) &&
            (filename == null || filename.isBlank())
    }
}
