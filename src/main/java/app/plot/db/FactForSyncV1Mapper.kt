package app.plot.db

import app.models.FactMeasurementValue
import app.sync5.DimensionMapCache
import app.sync5.SyncDataRequestFactApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.FactAttributeDto
import networking.models.response.Measurement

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
		createdAt = this.createdTimestamp,
		historyId = this.historyId,
		isDeleted = this.isDeleted,
		blockBreakId = this.treatmentId?.let { it.toIntOrNull() },
		dimensionAttributes = datasetsValueMap.keys.mapNotNull {
			// Keys with a null cache entry are skipped; a key missing from dimensions is sent with
			// a null value.
			datasetsValueMap[it]?.let { dimensionId ->
				FactDimensionEntryAPIModel(
					id = dimensionId,
					value = this.dimensions[it]
				)
			}
		},
		factAttributes = measurementsValueMap.keys.mapNotNull {
			// The first pair component is the meta id, the second the measurement type. A null
			// value sends the attribute without a measurement. A key missing from measurements
			// throws.
			measurementsValueMap[it]?.let { (metaId) ->
				FactAttributeDto(
					id = metaId,
					value = this.measurements[it]!!.value?.let { value ->
						Measurement.create(
							value = FactMeasurementValue.factory.create(
								metaMeasurementType = measurementsValueMap[it]!!.second,
								value = value,
								update = true,
								unit = this.measurements[it]!!.unit
							),
							fileId = this.measurements[it]!!.url ?: ""
						)
					}
				)
			}
		},
		location = this.location,
		attributes = this.updatedAttributes,
		userId = userEmail
	)
}
