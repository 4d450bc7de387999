/*
 * Converts a locally stored fact into the sync request model. The DimensionMapCache maps for the
 * fact's dataset decide which measurements and dimensions are sent and under which ids, and keys
 * missing from those maps are left out. Location coordinates are split into separate fields.
 */
package app.plot.db

import app.models.FactMeasurementValue
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import app.sync5.DimensionMapCache
import app.sync6.SyncTrialRequestFactAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.FactAttributeDto
import networking.models.response.Measurement

/**
 * Same selection rules as toFactModel (FactForSyncV1Mapper.kt), but datasetId stays numeric and
 * location is flattened.
 */
internal fun FactForSyncModel.toSyncModel(userEmail: String, cache: DimensionMapCache): SyncTrialRequestFactAPIModel {
	// Maps a key to a dimension order, which is sent below as FactDimensionEntryAPIModel.order.
	val datasetsValueMap = cache.getDimensionMap(this.datasetId)
	// Each entry is a pair: the first part is the attribute id that is sent, and the second is the
	// measurement type.
	val measurementsValueMap = cache.getMeasurementMap(this.datasetId)

	// A treatmentId that is not numeric becomes null.
	return SyncTrialRequestFactAPIModel(
		id = this.id,
		isDeleted = this.isDeleted,
		datasetId = this.datasetId,
		timestamp = this.timestamp,
		createdTimestamp = this.createdTimestamp,
		location = this.location?.let {
			// Coordinates are read by position, with 0 as latitude, 1 as longitude and 2 as
			// altitude; a shorter list leaves the missing ones null.
			LocationApiModel(
				latitude = it.coordinates.getOrNull(0),
				longitude = it.coordinates.getOrNull(1),
				altitude = it.coordinates.getOrNull(2),
				horizontalAccuracy = it.horizontalAccuracy,
				verticalAccuracy = it.verticalAccuracy,
				validUntil = it.validUntil
			)
		},
		userEmail = userEmail,
		visitId = this.visitId,
		historyId = this.historyId,
		treatmentId = this.treatmentId?.let { it.toIntOrNull() },
		updatedAttributes = this.updatedAttributes,
		referenceDimensionId = this.referenceDimensionId,
		measurements = measurementsValueMap.keys.mapNotNull {
			// Every key of the measurement map must exist in this.measurements, or the non-null
			// assertions throw. A null value still yields an attribute, with a null value, and
			// every built value is marked as uploaded.
			measurementsValueMap[it]?.let { (metaId) ->
				FactAttributeDto(
					id = metaId,
					value = this.measurements[it]!!.value?.let { value ->
						Measurement.create(
							value = FactMeasurementValue.create(
								type = measurementsValueMap[it]!!.second,
								value = value,
								isUploaded = true,
								valueUnitId = this.measurements[it]!!.unit
							),
							fileId = this.measurements[it]!!.url ?: ""
						)
					}
				)
			}
		},
		dimensions = datasetsValueMap.keys.mapNotNull {
			// dimensionId is null when the fact has no entry for that key.
			datasetsValueMap[it]?.let { dimensionId ->
				FactDimensionEntryAPIModel(
					order = dimensionId,
					dimensionId = this.dimensions[it]
				)
			}
		}
	)
}
