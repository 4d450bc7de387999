/*
 * Models the JSON body of a trial sync: device details, app version, an upload-only flag, and
 * lists of current records paired with their log entries. SerialName maps Kotlin properties to the
 * payload's snake_case keys.
 */
package app.sync6

import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestDimensionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestPlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraAPIModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import networking.request.Device
import networking.request.VisitAPIModel
import networking.request.VisitLogAPIModel
import networking.request.ChangeReasonLogAPIModel

/**
 * Only constructor properties take part in copy and equality, so the two ranking lists below are
 * serialized but skipped there.
 */
@Serializable
data class SyncTrialRequest(
    val device: Device,
    @SerialName("app_version") val appVersion: String?,
    @SerialName("upload_only") val uploadOnly: Boolean,
    val dimensions: List<SyncTrialRequestDimensionAPIModel>,
    val plots: List<SyncTrialRequestPlotAPIModel>,
    val visits: List<VisitAPIModel>,
    @SerialName("visit_logs") val visitLogs: List<VisitLogAPIModel>,
    val facts: List<SyncTrialRequestFactAPIModel>,
    @SerialName("fact_logs") val factLogs: List<SyncDataRequestFact>,
    val extras: List<SyncTrialRequestExtraAPIModel>,
    @SerialName("extra_logs") val extraLogs: List<SyncTrialRequestExtraLogAPIModel>,
    @SerialName("fact_change_reason_logs") val changeReasons: List<ChangeReasonLogAPIModel>,
) {
    // Optional in the payload; not part of equals/hashCode/toString.
    @SerialName("fact_rankings") val rankings: List<String> = listOf()
    /**
     * When decoding, these lists are filled if their keys are present and stay empty otherwise.
     */
    @SerialName("fact_ranking_logs") val rankingLogs: List<String> = listOf()
}
