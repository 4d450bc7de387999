/*
 * Immutable fact record from a sync-data response that implements MeasurementRecord, holding its
 * dimensions, measurements and a required location. Its JSON form comes from
 * SyncDataResponseFactMapper rather than generated serialization.
 */
package app.syncdata

import Pg.h_2
import networking.models.response.DatasetDimensionMetaLinkModel
import app.syncdata.SyncDataLocationAPIModel
import app.syncdata.SyncDataResponseFactMapper
import kotlinx.serialization.Serializable
import app.networking.models.MeasurementRecord

/**
 * visitId, referenceDimensionId and treatmentId may be null, while location must always be
 * present.
 */
@Serializable(with = SyncDataResponseFactMapper::class)
data class SyncDataResponseFactAPIModel (
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: h_2,
    override val createdTimestamp: h_2,
    override val historyId: String,
    override val isDeleted: Boolean,
    override val treatmentId: Int?,
    override val dimensions: List<DatasetDimensionMetaLinkModel>,
    override val measurements: List<Any>,
    val location: SyncDataLocationAPIModel,
) : MeasurementRecord
