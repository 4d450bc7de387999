/*
 * Holds one trial extra record for a sync request. It adds request-only data to the fields
 * required by SyncTrialExtraAPIModel: the updated attribute names, the user email and an optional
 * location.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialExtraAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through the named custom serializer instead of a plugin-generated one,
 * so that serializer decides how these fields appear.
 */
@Serializable(SyncTrialRequestExtraAPIModelSerializer::class)
data class SyncTrialRequestExtraAPIModel(
    override val id: String,
    override val datasetId: Int,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String?,
    override val isDeleted: Boolean,
    override val comment: String,
    override val fileName: String?,
    override val fileURL: String?,
    override val factId: String?,
    override val brameTorId: Int?,
    val updatedAttributes: List<String>,
    val userEmail: String,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    val location: LocationAPIModel?,
): SyncTrialExtraAPIModel {
    // Never set for request models; always null.
    var factRankingId: Nothing? = null
        /**
         * Because the type is Nothing?, null is the only value this property can ever hold.
         */
        private set
}
