package app.plot.db

import app.sync5.DimensionMapCache
import app.sync5.toV1MeasurementValue
import app.sync5.toV1Location
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestFactAPIModel as SyncDataRequestFactApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel as FactAttributeDto

/**
 * The dataset's cache maps decide which dimensions and measurements are sent, not the fact's own
 * maps. A non-numeric treatmentId gives a null blockBreakId.
 */
internal fun FactForSyncModel.toFactModel(userEmail: String, cache: DimensionMapCache): SyncDataRequestFactApiModel {
	val datasetsValueMap = cache.getDimensionMap(this.datasetId)
	val measurementsValueMap = cache.getMeasurementMap(this.datasetId)

	return SyncDataRequestFactApiModel(
		id = this.id,
		datasetId = this.datasetId.toString(),
		visitId = this.visitId,
		referenceDimensionId = this.referenceDimensionId,
		timestamp = this.timestamp,
		createdTimestamp = this.createdTimestamp,
		historyId = this.historyId,
		isDeleted = this.isDeleted,
		treatmentId = this.treatmentId?.let { it.toIntOrNull() },
		dimensions = datasetsValueMap.keys.mapNotNull {
			// Keys with a null cache entry are skipped; a key missing from dimensions is sent with
			// a null value.
			datasetsValueMap[it]?.let { dimensionId ->
				FactDimensionEntryAPIModel(
					order = dimensionId,
					dimensionId = this.dimensions[it]
				)
			}
		},
		measurements = measurementsValueMap.keys.mapNotNull {
			// The first pair component is the meta id, the second the measurement type. A null
			// value sends the attribute without a measurement, as does a key missing from
			// measurements.
			measurementsValueMap[it]?.let { (metaId) ->
				FactAttributeDto(
					order = metaId,
					value = this.measurements[it]?.value?.let { value ->
						toV1MeasurementValue(
							type = measurementsValueMap[it]!!.second,
							value = value,
							unit = this.measurements[it]!!.unit,
							fileId = this.measurements[it]!!.url ?: ""
						)
					}
				)
			}
		},
		location = this.location?.toV1Location(),
		updatedAttributes = this.updatedAttributes,
		userEmail = userEmail
	)
}
