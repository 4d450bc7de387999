/*
 * Holds one visit record from the sync payload and is decoded by the plugin-generated serializer,
 * with snake_case JSON keys mapped through @SerialName. It is a plain class, so equals, hashCode
 * and toString are written by hand over all nine properties to give it value semantics. equals and
 * hashCode must cover the same properties, or two equal visits could hash differently.
 */
package app.syncdata

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The descriptor reports this class-level serial name, so moving or renaming the Kotlin class
 * leaves the serialized name unchanged.
 */
@Serializable
@SerialName("com.example.fieldapp.networking.models.response.syncData.SyncDataVisitAPIModel")
class SyncDataVisitAPIModel(
    val id: String,
    val date: LocalDate?,
    val timestamp: Instant,
    @SerialName("created_timestamp") val createdTimestamp: Instant,
    @SerialName("deleted") val isDeleted: Boolean,
    @SerialName("scheduled_visit_id") val scheduledVisitId: String,
    @SerialName("history_id") val historyId: String,
    @SerialName("site_id") val siteId: String?,
    @SerialName("marked_completed") val isCompleted: Boolean,
) {

    /**
     * Compares one property at a time and returns false at the first mismatch. A nullable date or
     * siteId counts as equal when both sides are null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SyncDataVisitAPIModel) {
            return false
        }
        if (id != other.id) {
            return false
        }
        if (date != other.date) {
            return false
        }
        if (timestamp != other.timestamp) {
            return false
        }
        if (createdTimestamp != other.createdTimestamp) {
            return false
        }
        if (isDeleted != other.isDeleted) {
            return false
        }
        if (scheduledVisitId != other.scheduledVisitId) {
            return false
        }
        if (historyId != other.historyId) {
            return false
        }
        if (siteId != other.siteId) {
            return false
        }
        return isCompleted == other.isCompleted
    }

    /**
     * Folds the properties with a multiplier of 31, in the same order as equals. A null date or
     * siteId adds 0, so for example a null date only multiplies the id hash by 31.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (date?.hashCode() ?: 0)
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + createdTimestamp.hashCode()
        result = 31 * result + isDeleted.hashCode()
        result = 31 * result + scheduledVisitId.hashCode()
        result = 31 * result + historyId.hashCode()
        result = 31 * result + (siteId?.hashCode() ?: 0)
        result = 31 * result + isCompleted.hashCode()
        return result
    }

    /**
     * Uses data-class style formatting with the Kotlin property names, not the JSON keys.
     */
    override fun toString(): String {
        return "SyncDataVisitAPIModel(id=$id, date=$date, timestamp=$timestamp, createdTimestamp=$createdTimestamp, isDeleted=$isDeleted, scheduledVisitId=$scheduledVisitId, historyId=$historyId, siteId=$siteId, isCompleted=$isCompleted)"
    }
}
