/*
 * Holds one flat, immutable record of measurement sync data, with equality, hashing and a readable
 * toString written out by hand in the style of a data class. equals, hashCode and toString each
 * cover all 27 constructor properties in declaration order. Adding or removing a property means
 * updating all three; otherwise records that differ only in that property compare equal, or print
 * the same. Being internal, the class can only be built or read by code in the same module.
 */
package app.sync.model2

import kotlinx.datetime.Instant
import app.models.MeasurementType2
import app.models.SyncState

/**
 * id_, order_ and type_ are separate from id, order and type and differ in type or nullability: id
 * is a String but id_ an Int, and order and type may be null while order_ and type_ may not.
 */
internal class GetForSync(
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
     * Checks one property at a time and returns false at the first mismatch; the identity check
     * only short-circuits comparing an object with itself.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because the check is against this exact class, a GetForTrialSync holding identical
        // values is never equal to a GetForSync.
        if (other !is GetForSync) return false

        if (id != other.id) return false
        if (timestamp != other.timestamp) return false
        if (createdTimestamp != other.createdTimestamp) return false
        // Nullable properties are compared with ==, so a null value equals only another null.
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (altitude != other.altitude) return false
        if (horizontalAccuracy != other.horizontalAccuracy) return false
        if (verticalAccuracy != other.verticalAccuracy) return false
        if (locationValidUntil != other.locationValidUntil) return false
        // The list is compared element by element in order, and its element type is unchecked.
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
     * Starts from id's hash, then for each later property multiplies the running value by 31 and
     * adds that property's hash, with Int overflow wrapping silently. For example, if id hashed to
     * 1 and timestamp to 2, the value after the second step would be 31 * 1 + 2 = 33.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + createdTimestamp.hashCode()
        // A null property contributes 0, so it mixes in the same way as a value whose hash is 0.
        result = 31 * result + (latitude?.hashCode() ?: 0)
        result = 31 * result + (longitude?.hashCode() ?: 0)
        result = 31 * result + (altitude?.hashCode() ?: 0)
        result = 31 * result + (horizontalAccuracy?.hashCode() ?: 0)
        result = 31 * result + (verticalAccuracy?.hashCode() ?: 0)
        result = 31 * result + (locationValidUntil?.hashCode() ?: 0)
        result = 31 * result + (updatedAttributes?.hashCode() ?: 0)
        result = 31 * result + state.hashCode()
        result = 31 * result + isDeleted.hashCode()
        // An Int's hash is the Int itself, so Int properties are added directly.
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
     * Prints every property as name=value in declaration order, with null shown as null.
     */
    override fun toString(): String {
        return "GetForSync(id=$id, timestamp=$timestamp, createdTimestamp=$createdTimestamp, latitude=$latitude, longitude=$longitude, altitude=$altitude, horizontalAccuracy=$horizontalAccuracy, verticalAccuracy=$verticalAccuracy, locationValidUntil=$locationValidUntil, updatedAttributes=$updatedAttributes, state=$state, isDeleted=$isDeleted, version=$version, historyId=$historyId, sourceId=$sourceId, visitId=$visitId, datasetId=$datasetId, type=$type, order=$order, value_=$value_, url=$url, factLogId=$factLogId, brameTorId=$brameTorId, unitId=$unitId, id_=$id_, order_=$order_, type_=$type_)"
    }
}
