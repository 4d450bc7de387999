/*
 * Holds the same 27 properties as GetForSync, in the same order, but as a separate internal type
 * with its own hand-written equals, hashCode and toString. Because it is a distinct class, its
 * values can never be mixed up with GetForSync in equality checks or hashed collections. Any
 * property added to the constructor must also be added to all three methods, or equality and
 * printing will ignore it.
 */
package app.sync.model2

import kotlinx.datetime.Instant
import app.models.MeasurementType2
import app.models.SyncState

/**
 * The trailing-underscore properties are independent of their plain-named counterparts: id_ is an
 * Int beside the String id, and order_ and type_ are non-null where order and type are nullable.
 */
internal class GetForTrialSync(
    val id: String,
    val timestamp: Instant,
    val createdTimestamp: Instant,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val horizontalAccuracy: Double?,
    val verticalAccuracy: Double?,
    val locationValidUntil: Instant?,
    val updatedAttributes: List<*>?,
    val state: SyncState,
    val isDeleted: Boolean,
    val version: Int,
    val historyId: String,
    val sourceId: String,
    val visitId: String?,
    val datasetId: Int,
    val type: MeasurementType2?,
    val order: Int?,
    val value_: String?,
    val url: String?,
    val factLogId: String?,
    val brameTorId: Int?,
    val unitId: Int?,
    val id_: Int,
    val order_: Int,
    val type_: MeasurementType2,
) {
    /**
     * Two records are equal only when every one of the 27 properties matches; the loop of checks
     * stops at the first difference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only a GetForTrialSync can be equal here, so a GetForSync with the same values is
        // rejected.
        if (other !is GetForTrialSync) return false

        if (id != other.id) return false
        if (timestamp != other.timestamp) return false
        if (createdTimestamp != other.createdTimestamp) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (altitude != other.altitude) return false
        if (horizontalAccuracy != other.horizontalAccuracy) return false
        if (verticalAccuracy != other.verticalAccuracy) return false
        if (locationValidUntil != other.locationValidUntil) return false
        // A null list matches only null; two non-null lists match when they have equal elements in
        // the same positions.
        if (updatedAttributes != other.updatedAttributes) return false
        if (state != other.state) return false
        if (isDeleted != other.isDeleted) return false
        if (version != other.version) return false
        if (historyId != other.historyId) return false
        if (sourceId != other.sourceId) return false
        if (visitId != other.visitId) return false
        if (datasetId != other.datasetId) return false
        if (type != other.type) return false
        if (order != other.order) return false
        if (value_ != other.value_) return false
        if (url != other.url) return false
        if (factLogId != other.factLogId) return false
        if (brameTorId != other.brameTorId) return false
        if (unitId != other.unitId) return false
        if (id_ != other.id_) return false
        if (order_ != other.order_) return false
        if (type_ != other.type_) return false

        return true
    }

    /**
     * Folds the properties into one Int, multiplying the running value by 31 before adding each
     * next hash, and lets overflow wrap. With an id hash of 3 and a timestamp hash of 5, the
     * second step would give 31 * 3 + 5 = 98.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + createdTimestamp.hashCode()
        // The elvis operator turns a null into 0, so null properties still take part in the fold.
        result = 31 * result + (latitude?.hashCode() ?: 0)
        result = 31 * result + (longitude?.hashCode() ?: 0)
        result = 31 * result + (altitude?.hashCode() ?: 0)
        result = 31 * result + (horizontalAccuracy?.hashCode() ?: 0)
        result = 31 * result + (verticalAccuracy?.hashCode() ?: 0)
        result = 31 * result + (locationValidUntil?.hashCode() ?: 0)
        result = 31 * result + (updatedAttributes?.hashCode() ?: 0)
        result = 31 * result + state.hashCode()
        result = 31 * result + isDeleted.hashCode()
        // version and datasetId are plain Ints and are added as they are, without calling
        // hashCode.
        result = 31 * result + version
        result = 31 * result + historyId.hashCode()
        result = 31 * result + sourceId.hashCode()
        result = 31 * result + (visitId?.hashCode() ?: 0)
        result = 31 * result + datasetId
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (order?.hashCode() ?: 0)
        result = 31 * result + (value_?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (factLogId?.hashCode() ?: 0)
        result = 31 * result + (brameTorId?.hashCode() ?: 0)
        result = 31 * result + (unitId?.hashCode() ?: 0)
        result = 31 * result + id_
        result = 31 * result + order_
        result = 31 * result + type_.hashCode()
        return result
    }

    /**
     * Names the class and every property in the same order as the constructor, so the printed form
     * can be read against the declaration.
     */
    override fun toString(): String {
        return "GetForTrialSync(id=$id, timestamp=$timestamp, createdTimestamp=$createdTimestamp, latitude=$latitude, longitude=$longitude, altitude=$altitude, horizontalAccuracy=$horizontalAccuracy, verticalAccuracy=$verticalAccuracy, locationValidUntil=$locationValidUntil, updatedAttributes=$updatedAttributes, state=$state, isDeleted=$isDeleted, version=$version, historyId=$historyId, sourceId=$sourceId, visitId=$visitId, datasetId=$datasetId, type=$type, order=$order, value_=$value_, url=$url, factLogId=$factLogId, brameTorId=$brameTorId, unitId=$unitId, id_=$id_, order_=$order_, type_=$type_)"
    }
}
