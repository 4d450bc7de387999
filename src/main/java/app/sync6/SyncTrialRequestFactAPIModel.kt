package app.sync6

import app.networking.models.FactApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import kotlinx.serialization.Serializable
import kotlinx.datetime.Instant as Timestamp
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.FactAttributeDto

/**
 * Serialization goes through SyncTrialRequestFactSerializer instead of the generated serializer,
 * so any added or renamed field must also be handled there. location, userEmail and
 * updatedAttributes are extra to FactApiModel.
 */
@Serializable(with = SyncTrialRequestFactSerializer::class)
data class SyncTrialRequestFactAPIModel(
    override val id: String,
    override val isDeleted: Boolean,
    override val datasetId: Int,
    override val timestamp: Timestamp,
    override val createdTimestamp: Timestamp,
    val location: LocationApiModel?,
    val userEmail: String?,
    override val visitId: String?,
    override val historyId: String?,
    override val treatmentId: Int?,
    val updatedAttributes: List<String>,
    override val referenceDimensionId: String?,
    override val measurements: List<FactAttributeDto>,
    override val dimensions: List<FactDimensionEntryAPIModel>,
) : FactApiModel
