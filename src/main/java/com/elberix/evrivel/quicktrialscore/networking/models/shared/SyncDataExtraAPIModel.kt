package com.elberix.evrivel.quicktrialscore.networking.models.shared

/**
 * Adds to the shared sync fields. brameTorId, factId and fileName may be null here.
 */
interface SyncDataExtraAPIModel : SyncDataMeasurableValue {

    val comment: String

    val factId: String?

    val brameTorId: Int?

    val fileName: String?
}
