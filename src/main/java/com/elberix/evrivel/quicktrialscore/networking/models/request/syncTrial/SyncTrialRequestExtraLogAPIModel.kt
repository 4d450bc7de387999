/*
 * Carries one extra log entry for a trial sync request. It holds the fields required by
 * SyncTrialExtraAPIModel plus request-only data: the names of updated attributes, the user's
 * email, an optional location, a source id and a version number.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialExtraAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Encoding goes through the named custom serializer instead of the plugin-generated one, so a
 * property added to the constructor appears in the output only if that serializer writes it.
 */
@Serializable(with = SyncTrialRequestExtraLogAPIModelSerializer::class)
data class SyncTrialRequestExtraLogAPIModel(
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
    val sourceId: String,
    val version: Int,
): SyncTrialExtraAPIModel {
    // Always null; kept outside the constructor so it takes no part in equals, hashCode or copy
    val factRankingId: Nothing? = null
}
