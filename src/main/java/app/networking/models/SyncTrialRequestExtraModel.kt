package app.networking.models

import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialMeasurableValue

/**
 * An extra record: the comment must always be set; the fact, measurement meta and file fields may
 * be null. FactSerializer writes these fields.
 */
interface SyncTrialRequestExtraModel : SyncTrialMeasurableValue {
    val comment: String
    val fileName: String?
    val fileUrl: String?
    val factId: String?
    val brameTorId: Int?
}
