/*
 * Holds one extra record from sync data, exposed through the ExtraModel interface, with fileURL
 * and location as its own additions.
 */
package app.syncdata

import kotlinx.serialization.Serializable
import Pg.h_2
import app.networking.models.ExtraModel

/**
 * Encoding and decoding use SyncDataResponseExtraSerializer instead of a generated serializer, so
 * that serializer decides how each property maps to JSON.
 */
@Serializable(SyncDataResponseExtraSerializer::class)
data class SyncDataResponseExtraAPIModel(
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: h_2,
    override val createdTimestamp: h_2,
    override val historyId: String,
    override val isDeleted: Boolean,
    override val comment: String,
    override val fileName: String?,
    val fileURL: String?,
    override val factId: String?,
    override val brameTorId: Int?,
    override val dimensions: List<SyncDataResponseDimensionAPIModel>,
    val location: SyncDataLocationAPIModel?,
) : ExtraModel
