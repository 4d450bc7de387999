/*
 * Converts a stored FactLogModel into the request model. The log supplies id, source id and
 * version, and its data supplies the fact fields. The dimension list comes from the cached map for
 * the fact's dataset.
 */
package app.sync5

import app.models.FactLogModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestFactLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestLocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel

internal fun FactLogModel.toFactLog(
    cache: DimensionMapCache,
    dimensions: Map<Int, String>,
    treatmentId: String?,
    referenceDimensionId: String?,
    userEmail: String
): SyncDataRequestFactLogAPIModel {
    val factModel = data
    // Each cache entry's key is looked up in the dimensions parameter to get the dimension id, and
    // its value becomes the order, so a key missing from that map yields an entry with a null
    // dimension id.
    val dimensionMap = cache.getDimensionMap(factModel.datasetId)
    // The treatment id arrives as text and is parsed here: "12" becomes 12, while null or a
    // non-numeric string becomes null.
    return SyncDataRequestFactLogAPIModel(
        id = log.id,
        datasetId = factModel.datasetId.toString(),
        visitId = factModel.visitId,
        referenceDimensionId = referenceDimensionId,
        timestamp = factModel.timestamp,
        createdTimestamp = factModel.createdTimestamp,
        historyId = factModel.historyId,
        isDeleted = factModel.isDeleted,
        treatmentId = treatmentId?.toIntOrNull(),
        dimensions = dimensionMap.map {
            FactDimensionEntryAPIModel(
                order = it.value,
                dimensionId = dimensions[it.key]
            )
        },
        measurements = factModel.measurements.map { FactMeasurementEntryAPIModel(it.brameTorId, it.value?.toV1MeasurementValue(it.url ?: "")) },
        location = if (factModel.latitude != null) {
            // Whether a location exists depends on latitude alone. Coordinates go in longitude,
            // latitude, altitude order, so a missing longitude or altitude stays as a null slot in
            // the list.
            SyncDataRequestLocationAPIModel(
                coordinates = listOf(
                    factModel.longitude,
                    factModel.latitude,
                    factModel.altitude
                ),
                horizontalAccuracy = factModel.horizontalAccuracy,
                verticalAccuracy = factModel.verticalAccuracy,
                validUntil = factModel.locationValidUntil
            )
        } else {
            null
        },
        updatedAttributes = factModel.updatedAttributes.orEmpty(),
        userEmail = userEmail,
        sourceId = log.sourceId,
        version = log.version
    )
}
