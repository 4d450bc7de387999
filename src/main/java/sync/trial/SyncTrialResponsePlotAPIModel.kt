/*
 * Holds one plot from a trial sync response, decoded through the custom
 * SyncTrialPlotAPIModelSerializer named in its annotation; toPlotModel turns it into the app's
 * PlotModel.
 */
package sync.trial

import kotlinx.serialization.Serializable
import networking.models.response.ApiDimensionId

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
    val dimensions: List<ApiDimensionId>
)
