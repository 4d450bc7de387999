package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialFactAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Coded by a hand-written serializer, not the generated one. It maps JSON keys such as
 * "dataset_id" and "deleted" to these properties and reads and writes location itself.
 */
@Serializable(with = SyncTrialResponseFactAPIModelSerializer::class)
data class SyncTrialResponseFactAPIModel(
    override val id: String,
    override val datasetId: Int,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String,
    override val isDeleted: Boolean,
    override val treatmentId: Int?,
    val location: LocationAPIModel?,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    override val measurements: List<FactMeasurementEntryAPIModel>
) : SyncTrialFactAPIModel {
    companion object {
        /**
         * Returns the custom object, so every serializer() lookup uses the hand-written key
         * mapping.
         */
        fun serializer(): KSerializer<SyncTrialResponseFactAPIModel> = SyncTrialResponseFactAPIModelSerializer
    }
}
