/*
 * Builds the network log model from a LogModel whose data is cast to ExtraModel, taking id, source
 * id and version from log and the record fields from data. The caller supplies the user email and
 * the reference dimension id, which are not read from the model.
 */
package app.sync6

import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraLogAPIModel
import app.models.LogModel
import app.models.ExtraModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import networking.models.response.toApiDimension

internal fun LogModel.toSyncModel(
    userEmail: String,
    referenceDimensionId: String?
): SyncTrialRequestExtraLogAPIModel {

    val id = log.id

    // An unchecked cast, so any data type other than ExtraModel throws ClassCastException here.
    val data = data as ExtraModel

    val dataSetId = data.datasetId
    val visitId = data.visitId

    val timestamp = data.timestamp
    val createdTimestamp = data.createdTimestamp
    val historyId = data.historyId

    val isDeleted = data.isDeleted
    // A null comment becomes an empty string before it reaches the model's comment parameter.
    val comment = data.comment.orEmpty()
    val fileName = data.filename
    val fileURL = data.url

    val factId = data.factId
    val brameTorId = data.brameTorId

    // Null updated attributes become an empty list.
    val updatedAttributes = data.updatedAttributes.orEmpty()
    val dimensions = data.dimensions.map { entryDimension -> entryDimension.toApiDimension() }
    // A location is built only when latitude is present; longitude, altitude, the accuracy values
    // and locationValidUntil are copied exactly as they are.
    val location = data.latitude?.let {
        LocationApiModel(
            latitude = it,
            longitude = data.longitude,
            altitude = data.altitude,
            horizontalAccuracy = data.horizontalAccuracy,
            verticalAccuracy = data.verticalAccuracy,
            validUntil = data.locationValidUntil
        )
    }

    // Source id and version come from the log entry, not from data.
    val sourceId = log.sourceId
    val version = log.version

    return SyncTrialRequestExtraLogAPIModel(
        id = id,
        datasetId = dataSetId,
        visitId = visitId,
        referenceDimensionId = referenceDimensionId,
        timestamp = timestamp,
        createdTimestamp = createdTimestamp,
        historyId = historyId,
        isDeleted = isDeleted,
        comment = comment,
        fileName = fileName,
        fileURL = fileURL,
        factId = factId,
        brameTorId = brameTorId,
        updatedAttributes = updatedAttributes,
        userEmail = userEmail,
        dimensions = dimensions,
        location = location,
        sourceId = sourceId,
        version = version
    )
}
