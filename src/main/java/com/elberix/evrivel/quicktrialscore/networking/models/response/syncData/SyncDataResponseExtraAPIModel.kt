/*
 * Holds one extra sync-data record as the server returns it, with the shared SyncDataExtraAPIModel
 * fields plus a file URL and an optional location. SyncDataResponseExtraAPIModelSerializer reads
 * and writes it as one flat JSON object.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncDataExtraAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable(with = SyncDataResponseExtraAPIModelSerializer::class)
data class SyncDataResponseExtraAPIModel(
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String,
    override val isDeleted: Boolean,
    override val comment: String,
    override val fileName: String?,
    val fileURL: String?,
    override val factId: String,
    override val brameTorId: Int?,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    val location: SyncDataLocationAPIModel?
) : SyncDataExtraAPIModel
