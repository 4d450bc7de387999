/*
 * Builds the sync request model for one ExtraModel and stamps it with the caller's user email. It
 * derives an optional location from the coordinate fields and converts each dimension with
 * toApiDimension. It fills defaults for a missing comment and missing updated attributes, then
 * copies the other fields across.
 */
package app.sync5

import app.models.ExtraModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestLocationAPIModel as SyncDataRequestLocation
import networking.models.response.toApiDimension

fun ExtraModel.toExtraModel(userEmail: String): SyncDataRequestExtraAPIModel {
    // Coordinates are ordered longitude, latitude, altitude
    val location = if (this.latitude != null) {
        // Whether a location is sent depends only on latitude; longitude and altitude go into the
        // list unchecked.
        SyncDataRequestLocation(
            coordinates = listOf(this.longitude, this.latitude, this.altitude),
            horizontalAccuracy = this.horizontalAccuracy,
            verticalAccuracy = this.verticalAccuracy,
            validUntil = this.locationValidUntil
        )
    } else {
        null
    }

    // The request field is non-null, so a missing list is sent as an empty one.
    val updatedAttributes = this.updatedAttributes ?: emptyList()

    // Dimensions keep their order, each converted on its own.
    val dimensions = this.dimensions.map { it.toApiDimension() }

    // A null comment is sent as an empty string, and datasetId is turned into text with toString.
    val extraModel = SyncDataRequestExtraAPIModel(
        id = this.id,
        datasetId = this.datasetId.toString(),
        visitId = this.visitId,
        referenceDimensionId = this.referenceDimensionId,
        timestamp = this.timestamp,
        createdTimestamp = this.createdTimestamp,
        historyId = this.historyId,
        isDeleted = this.isDeleted,
        comment = this.comment ?: "",
        fileName = this.filename,
        factId = this.factId,
        brameTorId = this.brameTorId,
        updatedAttributes = updatedAttributes,
        userEmail = userEmail,
        dimensions = dimensions,
        location = location
    )

    return extraModel
}
