/*
 * Maps a local ExtraLogModel into the extra-log API model sent in sync requests. The id, source id
 * and version come from its log, and the remaining fields come from its data.
 */
package app.sync5

import app.models.ExtraLogModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestExtraLogAPIModel as SyncDataRequestExtraLogApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestLocationAPIModel as SyncDataRequestLocation
import networking.models.response.toApiDimension

/**
 * The caller supplies the user email and reference dimension id. A null comment is sent as "" and
 * null updated attributes as an empty list, and the dataset id is turned into a string. A location
 * is built only when latitude is non-null. For example, longitude 13.4, latitude 52.5 and altitude
 * 34.0 give coordinates [13.4, 52.5, 34.0].
 */
fun ExtraLogModel.toExtraApiModel(userEmail: String, referenceDimensionId: String?) = SyncDataRequestExtraLogApiModel(log.id,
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
	data.dimensions.map { dim -> dim.toApiDimension() },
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
	log.sourceId,
	log.version
)
