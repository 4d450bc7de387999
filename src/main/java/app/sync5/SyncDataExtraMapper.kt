package app.sync5

import app.models.ExtraModel
import logs.LogModel
import networking.models.response.ApiDimensionMapper

/**
 * Maps a stored extra log to its sync request model. A null comment is sent as "" and null
 * updatedAttributes as an empty list. Location is built only when latitude is set.
 */
fun LogModel<ExtraModel>.toExtraApiModel(userEmail: String, referenceDimensionId: String?) = SyncDataRequestExtraLogApiModel(header.id,
	data.datasetId.toString(),
	data.visitId,
	referenceDimensionId,
	data.timestamp,
	data.createdTimestamp,
	data.historyId,
	data.isDeleted,
	data.comment ?: "",
	data.filename,
	data.factId,
	data.brameTorId,
	data.updatedAttributes ?: listOf(),
	userEmail,
	data.dimensions.map { dim -> ApiDimensionMapper.toApiDimension(dim) },
	if (data.latitude == null) null else SyncDataRequestLocation(
		coordinates = listOf(
			data.longitude,
			data.latitude,
			data.altitude
		), //GEOJSON Format order!!!
		horizontalAccuracy = data.horizontalAccuracy,
		verticalAccuracy = data.verticalAccuracy,
		validUntil = data.locationValidUntil
	),
	header.sourceId,
	header.version
)
