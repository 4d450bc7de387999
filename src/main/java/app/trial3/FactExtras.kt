/*
 * Holds a record's identifiers, timestamps, optional location readings and accuracies, file and
 * comment fields, sync flags and a SyncState as read-only properties, and gives it value semantics
 * by hand. equals and hashCode cover the same 27 properties, so equal instances always hash alike
 * and behave consistently as map keys or set members. toString prints every property. As a plain
 * class rather than a data class, it has no copy or component functions.
 */
package app.trial3

import kotlinx.datetime.Instant
import app.models.SyncState

class FactExtras (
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
    val filename: String?,
    val url: String?,
    val comment: String?,
    val state: SyncState,
    val isCreatedLocally: Boolean,
    val isDeleted: Boolean,
    val isUploaded: Boolean,
    val historyId: String,
    val referenceDimensionId: String?,
    val visitId: String?,
    val datasetId: Int,
    val brameTorId: Int?,
    val factId: String?,
    val order: Int?,
    val extraId: String?,
    val dimensionId: String?,
    val dimensionMetaId: Int?,
)
{
    /**
     * The identity check skips the field walk when both references are the same object. The first
     * differing property returns false, so the order of the checks affects only speed, not the
     * result.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FactExtras) return false

        if (id != other.id) return false
        if (timestamp != other.timestamp) return false
        if (createdTimestamp != other.createdTimestamp) return false
        // Doubles are compared as boxed objects (equals), not by IEEE 754 rules
        if ((latitude as Any?) != other.latitude) return false
        // As with latitude, two NaN values compare equal here while 0.0 and -0.0 do not, which
        // matches how Double.hashCode treats them below.
        if ((longitude as Any?) != other.longitude) return false
        if ((altitude as Any?) != other.altitude) return false
        if ((horizontalAccuracy as Any?) != other.horizontalAccuracy) return false
        if ((verticalAccuracy as Any?) != other.verticalAccuracy) return false
        if (locationValidUntil != other.locationValidUntil) return false
        // List equality is element by element and order-sensitive, so [a, b] and [b, a] differ; a
        // null list equals only another null.
        if (updatedAttributes != other.updatedAttributes) return false
        if (filename != other.filename) return false
        if (url != other.url) return false
        if (comment != other.comment) return false
        if (state != other.state) return false
        if (isCreatedLocally != other.isCreatedLocally) return false
        if (isDeleted != other.isDeleted) return false
        if (isUploaded != other.isUploaded) return false
        if (historyId != other.historyId) return false
        if (referenceDimensionId != other.referenceDimensionId) return false
        if (visitId != other.visitId) return false
        if (datasetId != other.datasetId) return false
        if (brameTorId != other.brameTorId) return false
        if (factId != other.factId) return false
        if (order != other.order) return false
        if (extraId != other.extraId) return false
        if (dimensionId != other.dimensionId) return false
        if (dimensionMetaId != other.dimensionMetaId) return false

        return true
    }

    /**
     * Each step folds one property in as 31 * result + hash, in the same order as equals, with a
     * null contributing 0. Overflow simply wraps around in Int arithmetic.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + createdTimestamp.hashCode()
        result = 31 * result + (latitude?.hashCode() ?: 0)
        result = 31 * result + (longitude?.hashCode() ?: 0)
        result = 31 * result + (altitude?.hashCode() ?: 0)
        result = 31 * result + (horizontalAccuracy?.hashCode() ?: 0)
        result = 31 * result + (verticalAccuracy?.hashCode() ?: 0)
        result = 31 * result + (locationValidUntil?.hashCode() ?: 0)
        result = 31 * result + (updatedAttributes?.hashCode() ?: 0)
        result = 31 * result + (filename?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (comment?.hashCode() ?: 0)
        result = 31 * result + state.hashCode()
        result = 31 * result + isCreatedLocally.hashCode()
        result = 31 * result + isDeleted.hashCode()
        result = 31 * result + isUploaded.hashCode()
        result = 31 * result + historyId.hashCode()
        result = 31 * result + (referenceDimensionId?.hashCode() ?: 0)
        result = 31 * result + (visitId?.hashCode() ?: 0)
        // datasetId is a non-null Int whose value serves as its own hash, so it is added directly.
        // For example, a running result of 2 and a datasetId of 5 give 31 * 2 + 5 = 67.
        result = 31 * result + datasetId
        result = 31 * result + (brameTorId?.hashCode() ?: 0)
        result = 31 * result + (factId?.hashCode() ?: 0)
        result = 31 * result + (order?.hashCode() ?: 0)
        result = 31 * result + (extraId?.hashCode() ?: 0)
        result = 31 * result + (dimensionId?.hashCode() ?: 0)
        result = 31 * result + (dimensionMetaId?.hashCode() ?: 0)
        return result
    }

    /**
     * The label reads GetFactExtras, and properties appear in declaration order, with null values
     * printed as the text null.
     */
    override fun toString(): String {
        return "GetFactExtras(id=$id, timestamp=$timestamp, createdTimestamp=$createdTimestamp, latitude=$latitude, longitude=$longitude, altitude=$altitude, horizontalAccuracy=$horizontalAccuracy, verticalAccuracy=$verticalAccuracy, locationValidUntil=$locationValidUntil, updatedAttributes=$updatedAttributes, filename=$filename, url=$url, comment=$comment, state=$state, isCreatedLocally=$isCreatedLocally, isDeleted=$isDeleted, isUploaded=$isUploaded, historyId=$historyId, referenceDimensionId=$referenceDimensionId, visitId=$visitId, datasetId=$datasetId, brameTorId=$brameTorId, factId=$factId, order=$order, extraId=$extraId, dimensionId=$dimensionId, dimensionMetaId=$dimensionMetaId)"
    }


}
