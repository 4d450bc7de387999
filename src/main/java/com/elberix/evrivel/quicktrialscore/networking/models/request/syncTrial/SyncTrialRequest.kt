/*
 * Builds the request body for a trial sync, bundling a device description, the app version, an
 * upload-only flag and lists of dimensions, plots, visits, facts and extras, each paired with its
 * log list. kotlinx.serialization maps the camelCase properties to the snake_case keys set by
 * SerialName.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.request.ChangeReasonLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.Device
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitLogAPIModel
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Polymorphic device is encoded with a type discriminator, so its subtypes must be registered
 * in the Json serializers module. The nullable appVersion has no default and must be passed
 * explicitly.
 */
@Serializable
data class SyncTrialRequest(
    @Polymorphic
    val device: Device,
    @SerialName("app_version")
    val appVersion: String?,
    @SerialName("upload_only")
    val uploadOnly: Boolean,
    val dimensions: List<SyncTrialRequestDimensionAPIModel>,
    val plots: List<SyncTrialRequestPlotAPIModel>,
    val visits: List<VisitAPIModel>,
    @SerialName("visit_logs")
    val visitLogs: List<VisitLogAPIModel>,
    val facts: List<SyncTrialRequestFactAPIModel>,
    @SerialName("fact_logs")
    val factLogs: List<SyncTrialRequestFactLogAPIModel>,
    val extras: List<SyncTrialRequestExtraAPIModel>,
    @SerialName("extra_logs")
    val extraLogs: List<SyncTrialRequestExtraLogAPIModel>,
    @SerialName("fact_change_reason_logs")
    val changeReasons: List<ChangeReasonLogAPIModel>
) {
    // Declared outside the constructor: always serialized, but left out of copy, equals, hashCode and toString.
    @EncodeDefault
    @SerialName("fact_rankings")
    val rankings: List<String> = listOf()

    /**
     * EncodeDefault writes these lists even when the Json omits defaults, which it does unless
     * encodeDefaults is set. The constructor cannot set them, so an encoded request always carries
     * empty ranking arrays.
     */
    @EncodeDefault
    @SerialName("fact_ranking_logs")
    val rankingLogs: List<String> = listOf()
}
