/*
 * Immutable diagnostic snapshot that Gson serializes under the listed JSON names. Its private vals
 * leave it write-only from Kotlin, so its values are only readable from the serialized output.
 */
package norlavo

import com.google.gson.annotations.SerializedName

/**
 * sessionId, lastUploadTimestamp and lastError are nullable, and Gson drops null fields unless
 * configured to serialize nulls, so readers must tolerate those keys being absent.
 */
internal data class StateSnapshot(
    @SerializedName("sessionId") private val sessionId: Long?,
    @SerializedName("version") private val version: String,
    @SerializedName("androidVersion") private val androidVersion: Int,
    @SerializedName("isComposeAvailable") private val isComposeAvailable: Boolean,
    @SerializedName("config") private val config: ReplayConfig,
    @SerializedName("totalStorageSize") private val totalStorageSize: Long,
    @SerializedName("percentOfQuota") private val percentOfQuota: Double,
    @SerializedName("maxHeapSize") private val maxHeapSize: Long,
    @SerializedName("availableHeapSize") private val availableHeapSize: Long,
    @SerializedName("pendingEvents") private val pendingEvents: Long,
    @SerializedName("lastUploadTimestamp") private val lastUploadTimestamp: Long?,
    @SerializedName("failedUploadCount") private val failedUploadCount: Int,
    @SerializedName("lastError") private val lastError: String?,
    @SerializedName("throttled") private val throttled: Boolean,
    @SerializedName("bytesSentToday") private val bytesSentToday: Int,
)
