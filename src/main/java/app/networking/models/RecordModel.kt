package app.networking.models

import kotlinx.datetime.Instant
import networking.models.response.ApiDimension

/**
 * The fields every fact and extra record of the per-trial sync carries; BaseRecordSerializer
 * writes them. Null ids are written as JSON null, datasetId as a number.
 */
interface RecordModel {
    val id: String
    val datasetId: Int
    val visitId: String?
    val referenceDimensionId: String?
    val timestamp: Instant
    val createdTimestamp: Instant
    val historyId: String?
    val isDeleted: Boolean
    val dimensions: List<ApiDimension>
}
