package com.elberix.evrivel.quicktrialscore.networking.models.shared

/**
 * brameTorId, factId and the file fields may be null here. The comment must always be set.
 */
interface SyncTrialExtraAPIModel: SyncTrialMeasurableValue {
    val factId: String?
    val brameTorId: Int?
    val comment: String
    val fileName: String?
    val fileURL: String?
}
