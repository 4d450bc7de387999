package sync.trial

import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel

/**
 * Handled only by ExtraModelSerializer. mimeType and location are not SyncTrialExtraAPIModel members, so
 * the serializer writes them itself after the shared encoding.
 */
@Serializable(with = ExtraModelSerializer::class)
data class SyncTrialResponseExtraAPIModel (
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
    override val factId: String?,
    override val brameTorId: Int?,
    val location: LocationApiModel?,
    override val dimensions: List<FactDimensionEntryAPIModel>,
) : SyncTrialExtraAPIModel
