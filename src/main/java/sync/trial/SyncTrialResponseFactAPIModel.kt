/*
 * Holds one fact from a sync response as decoded, with location kept as a nested API model and
 * dimensions and measurements as raw DTO lists.
 */
package sync.trial

import app.networking.models.FactApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.FactAttributeDto

/**
 * location has no override, so it is not a FactApiModel member; FactModelSerializer reads and
 * writes it itself.
 */
@Serializable(with = FactModelSerializer::class)
data class SyncTrialResponseFactAPIModel (
    override val id: String,
    override val datasetId: Int,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String,
    override val isDeleted: Boolean,
    override val treatmentId: Int?,
    val location: LocationApiModel?,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    override val measurements: List<FactAttributeDto>,
) : FactApiModel
