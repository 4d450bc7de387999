/*
 * Holds one plot from a sync data response; id, trialId, isDeleted and dimensions must always have
 * values, while every other field may be null.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionEntryRepresentation
import kotlinx.serialization.Serializable

/**
 * The named serializer replaces the generated one, so how JSON maps onto these fields is decided
 * there.
 */
@Serializable(with = SyncDataPlotAPIModelSerializer::class)
data class SyncDataResponsePlotAPIModel(
    val id: String,
    val name: String?,
    val number: Int?,
    val length: Int?,
    val columnPosition: Int?,
    val rangePosition: Int?,
    val referenceDimensionId: String?,
    val location: String?,
    val hasCustomName: Boolean?,
    val isCustomerPlot: Boolean?,
    val isDeleted: Boolean,
    val historyId: String?,
    val trialId: String,
    val datasetId: String?,
    val treatmentId: Int?,
    val dimensions: List<DimensionEntryRepresentation>
)
