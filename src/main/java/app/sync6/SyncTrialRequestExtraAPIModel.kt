package app.sync6

import kotlinx.datetime.Instant as Timestamp
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialExtraAPIModel
import kotlinx.serialization.Serializable
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel

/**
 * Encoding goes through SyncDataExtraApiModelSerializer instead of a generated serializer, so the
 * wire format follows that serializer. updatedAttributes, userEmail and location are not part of
 * SyncTrialExtraAPIModel.
 */
@Serializable(with = SyncDataExtraApiModelSerializer::class)
data class SyncTrialRequestExtraAPIModel (
    override val id: String,
    override val datasetId: Int,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Timestamp,
    override val createdTimestamp: Timestamp,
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
    val location: LocationApiModel?,
) : SyncTrialExtraAPIModel
