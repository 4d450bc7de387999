/*
 * Serializable request body that carries the app version, the device and every local record list,
 * plus the sync-back lists, in one sync upload. The device field is marked polymorphic, so its
 * encoded form depends on the Device subclass registered with the serializer. Three body
 * properties sit outside the constructor with empty defaults.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.request.ChangeReasonLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.Device
import com.elberix.evrivel.quicktrialscore.networking.models.request.FeedbackAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncToken
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitLogAPIModel
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataRequest(

    @SerialName("app_version")
    val appVersion: String,

    @Polymorphic
    val device: Device,

    val dimensions: List<SyncDataRequestDimensionAPIModel>,

    val facts: List<SyncDataRequestFactAPIModel>,

    @SerialName("fact_logs")
    val factLogs: List<SyncDataRequestFactLogAPIModel>,

    val extras: List<SyncDataRequestExtraAPIModel>,

    @SerialName("extra_logs")
    val extraLogs: List<SyncDataRequestExtraLogAPIModel>,

    val visits: List<VisitAPIModel>,

    @SerialName("visit_logs")
    val visitLogs: List<VisitLogAPIModel>,

    val plots: List<SyncDataRequestPlotAPIModel>,

    @SerialName("fact_change_reason_logs")
    val changeReasonLogs: List<ChangeReasonLogAPIModel>,

    val feedbacks: List<FeedbackAPIModel>,

    @SerialName("sync_back_visits")
    val syncBackVisits: List<String>,

    @SerialName("sync_back_facts")
    val syncBackFacts: List<String>,

    @SerialName("sync_back_extras")
    val syncBackExtras: List<String>,

    @SerialName("sync_back_plots")
    val syncBackPlots: List<String>,

    @SerialName("sync_back_token")
    val syncBackTokens: List<SyncToken>,
) {

    // Not part of the constructor, equals, hashCode or copy; always sent, optional when read
    @EncodeDefault
    @SerialName("sync_back_fact_rankings")
    val syncBackFactRankings: List<String> = emptyList()

    /**
     * Being a body val with no setter, any instance built in code carries an empty list here; only
     * decoding can fill it.
     */
    @EncodeDefault
    @SerialName("fact_rankings")
    val factRankings: List<String> =  emptyList()

    /**
     * Same rule as factRankings: always encoded, empty unless decoded.
     */
    @EncodeDefault
    @SerialName("fact_ranking_logs")
    val factRankingLogs: List<String> =  emptyList()
}
