/*
 * Holds one plot from a sync response, with its trial, grid position, naming flags and dimension
 * ids.
 */
package app.syncdata

import kotlinx.serialization.Serializable
import networking.models.response.ApiDimensionId

@Serializable(with = SyncDataPlotAPIModelSerializer::class)
data class SyncDataResponsePlotAPIModel(
    val id: String,
    val name: String,
    val number: Int,
    val length: Int,
    val columnPosition: Int?,
    val rangePosition: Int?,
    val referenceDimensionId: String?,
    val location: String?,
    val hasCustomName: Boolean?,
    val isCustomerPlot: Boolean?,
    val isDeleted: Boolean,
    val historyId: String?,
    val trialId: String,
    val treatmentId: Int?,
    val dimensions: List<ApiDimensionId>
)
