/*
 * Holds the JSON body of a sync upload: the app version, the device, lists of records and their
 * logs, and lists of string values under sync_back keys plus sync back tokens.
 * kotlinx.serialization writes each property under its SerialName key, or under its Kotlin name
 * where it has none, as with device, facts or plots.
 */
package app.sync5

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import networking.request.ChangeReasonLogApiModel
import networking.request.Device2
import networking.request.FeedbackRecord
import networking.request.SyncBackTokenApiModel
import networking.request.VisitAPIModel
import networking.request.VisitLogAPIModel

/**
 * The opt-in is needed for the experimental EncodeDefault, which makes the empty lists below
 * appear in the JSON even when the Json format omits default values.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SyncDataRequest(
    @SerialName("app_version")
    val appVersion: String,
    val device: Device2,
    val dimensions : List<SyncDataRequestDimensionModel>,
    val facts: List<SyncDataRequestFactApiModel>,
    @SerialName("fact_logs")
    val factLogs: List<SyncDataRequestFactLog>,
    val extras: List<SyncDataExtra>,
    @SerialName("extra_logs")
    val extraLogs: List<SyncDataExtraApiModel>,
    val visits: List<VisitAPIModel>,
    @SerialName("visit_logs")
    val visitLogs: List<VisitLogAPIModel>,
    val plots: List<SyncDataRequestPlotModel>,
     @SerialName("fact_change_reason_logs") 
    val changeReasonLogs : List<ChangeReasonLogApiModel>,
    val feedbacks: List<FeedbackRecord>,
    @SerialName("sync_back_visits")
    val syncBackVisits: List<String>,
    @SerialName("sync_back_facts")
    val syncBackFacts: List<String>,
    @SerialName("sync_back_extras")
    val syncBackExtras: List<String>,
    @SerialName("sync_back_plots")
    val syncBackPlots: List<String>,
    @SerialName("sync_back_token")
    val syncBackTokens: List<SyncBackTokenApiModel>,
) {
    // Declared outside the primary constructor, so they take no part in equals, hashCode and toString
    @EncodeDefault
    @SerialName("sync_back_fact_rankings")
    val syncBackFactRankings: List<String> = listOf()

    /**
     * The constructor can't set this list, so a request built through it always sends an empty
     * array here.
     */
    @EncodeDefault
    @SerialName("fact_rankings")
    val factRankings: List<String>  = listOf()

    /**
     * This list has no constructor parameter either, so built requests send an empty array under
     * this key.
     */
    @EncodeDefault
    @SerialName("fact_ranking_logs")
    val factRankingLogs: List<String>  = listOf()
}
