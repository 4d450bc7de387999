package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionEntryRepresentation
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Coded by SyncTrialPlotAPIModelSerializer, whose name lacks "Response". The companion
 * serializer() returns that object so lookups use it.
 */
@Serializable(with = SyncTrialPlotAPIModelSerializer::class)
data class SyncTrialResponsePlotAPIModel(
    val id: String,
    val name: String,
    val number: Int,
    val length: Int,
    val columnPosition: Int,
    val rangePosition: Int,
    val referenceDimensionId: String?,
    val hasCustomName: Boolean,
    val isCreatedOnDevice: Boolean,
    val isDeleted: Boolean,
    val historyId: String?,
    val trialId: Int,
    val treatmentId: Int?,
    val dimensions: List<DimensionEntryRepresentation>
) {
    companion object {
        fun serializer(): KSerializer<SyncTrialResponsePlotAPIModel> = SyncTrialPlotAPIModelSerializer
    }
}
