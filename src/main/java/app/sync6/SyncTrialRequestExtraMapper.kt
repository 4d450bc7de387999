/*
 * Builds the sync-trial request form of an ExtraModel, adding the given userEmail and gathering
 * its location values into one object.
 */
package app.sync6

import app.models.ExtraModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import networking.models.response.toApiDimension

fun ExtraModel.toExtraModel(userEmail: String): SyncTrialRequestExtraAPIModel {
    // Only latitude is checked, so once it is set the other five values are passed as they are,
    // null or not.
    val location = if (latitude != null) {
        LocationApiModel(
            latitude,
            longitude,
            altitude,
            horizontalAccuracy,
            verticalAccuracy,
            locationValidUntil
        )
    } else {
        null
    }
    // A null comment is sent as an empty string and null updatedAttributes as an empty list, since
    // the request model requires both.
    return SyncTrialRequestExtraAPIModel(
        id,
        datasetId,
        visitId,
        referenceDimensionId,
        timestamp,
        createdTimestamp,
        historyId,
        isDeleted,
        comment ?: "",
        filename,
        url,
        factId,
        brameTorId,
        updatedAttributes ?: emptyList(),
        userEmail,
        dimensions.map { it.toApiDimension() },
        location
    )
}
