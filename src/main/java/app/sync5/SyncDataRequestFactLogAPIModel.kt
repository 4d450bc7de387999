/*
 * Holds one fact log entry as sent in a sync data request. It carries the shared fact fields that
 * FieldSettings requires, plus location, changed attribute names, user email, source id and
 * version. Its JSON form is read and written by SyncDataRequestFactLogSerializer rather than a
 * generated serializer.
 */
package app.sync5

import app.networking.models.FieldSettings
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.Measurement

@Serializable(SyncDataRequestFactLogSerializer::class)
internal data class SyncDataRequestFactLogAPIModel(
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String?,
    override val isDeleted: Boolean,
    override val treatmentId: Int?,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    override val measurements: List<Measurement>,
    val location: SyncDataRequestLocationAPIModel?,
    val updatedAttributes: List<String>,
    val userEmail: String,
    val sourceId: String,
    val version: Int
) : FieldSettings
