package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialExtraAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * mimeType and location are the only properties that do not override SyncTrialExtraAPIModel.
 */
@Serializable(with = SyncTrialResponseExtraAPIModelSerializer::class)
internal data class SyncTrialResponseExtraAPIModel(
  override val id: String,
  override val datasetId: Int,
  override val visitId: String?,
  override val referenceDimensionId: String?,
  override val timestamp: Instant,
  override val createdTimestamp: Instant,
  override val historyId: String,
  override val isDeleted: Boolean,
  override val comment: String,
  override val fileName: String?,
  override val fileURL: String?,
  val mimeType: String?,
  override val factId: String,
  override val brameTorId: Int?,
  val location: LocationAPIModel?,
  override val dimensions: List<FactDimensionEntryAPIModel>
  ) : SyncTrialExtraAPIModel
{
  companion object {
    
    fun serializer(): KSerializer<SyncTrialResponseExtraAPIModel> = SyncTrialResponseExtraAPIModelSerializer
  }
}
