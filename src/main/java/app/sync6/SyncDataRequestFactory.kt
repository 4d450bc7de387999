package app.sync6

import app.models.FactLogModel
import app.sync5.DimensionMapCache
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.FactAttributeDto
import networking.models.response.Measurement

/**
 * One fact log entry of the trial sync request ("fact_logs"), as app/sync5 toFactLog builds the
 * v1 one: id, sourceId and version from the log, the rest from the logged fact; the dimensions
 * are those of the current fact (by dimension meta id), sent under the dataset's orders, and the
 * treatment and reference dimension come from the current fact too.
 */
object SyncDataRequestFactory {
    fun toSyncDataRequest(
        model: FactLogModel,
        cache: DimensionMapCache,
        dimensions: Map<Int, String>,
        treatmentId: String?,
        referenceDimensionId: String?,
        userEmail: String
    ): SyncDataRequestFact {
        val fact = model.data
        val dimensionMap = cache.getDimensionMap(fact.datasetId)
        return SyncDataRequestFact(
            id = model.log.id,
            datasetId = fact.datasetId,
            visitId = fact.visitId,
            referenceDimensionId = referenceDimensionId,
            timestamp = fact.timestamp,
            createdTimestamp = fact.createdTimestamp,
            historyId = fact.historyId,
            isDeleted = fact.isDeleted,
            treatmentId = treatmentId?.toIntOrNull(),
            location = fact.latitude?.let {
                LocationAPIModel(it, fact.longitude, fact.altitude, fact.horizontalAccuracy, fact.verticalAccuracy, fact.locationValidUntil)
            },
            dimensions = dimensionMap.map { FactDimensionEntryAPIModel(it.value, dimensions[it.key]) },
            measurements = fact.measurements.map { measurement ->
                FactAttributeDto(measurement.brameTorId, measurement.value?.let { Measurement.create(it, measurement.url ?: "") })
            },
            updatedAttributes = fact.updatedAttributes.orEmpty(),
            userEmail = userEmail,
            sourceId = model.log.sourceId,
            version = model.log.version
        )
    }
}
