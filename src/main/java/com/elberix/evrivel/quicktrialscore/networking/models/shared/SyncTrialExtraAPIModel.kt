package com.elberix.evrivel.quicktrialscore.networking.models.shared

/**
 * Only brameTorId may be null here. The comment and file fields must always be set.
 */
internal interface SyncTrialExtraAPIModel: SyncTrialMeasurableValue {
    val factId: String
    val brameTorId: Int?
    val comment: String
    val fileName: String
    val fileURL: String
}
