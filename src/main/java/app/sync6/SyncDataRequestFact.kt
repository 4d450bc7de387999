package app.sync6

import app.networking.models.FactApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.FactAttributeDto

/**
 * One fact log entry of the per-trial sync request ("fact_logs"): the fact fields plus location,
 * updatedAttributes, userEmail, sourceId and version, all written by SyncDataRequestFactSerializer.
 */
@Serializable(with = SyncDataRequestFactSerializer::class)
data class SyncDataRequestFact(
    override val id: String,
    override val datasetId: Int,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String?,
    override val isDeleted: Boolean,
    override val treatmentId: Int?,
    val location: LocationAPIModel?,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    override val measurements: List<FactAttributeDto>,
    val updatedAttributes: List<String>,
    val userEmail: String?,
    val sourceId: String?,
    val version: Int
) : FactApiModel
