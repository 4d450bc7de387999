/*
 * Holds one extra log entry of a sync data request. It implements SyncDataMeasurableValue for the
 * shared fields and adds updated attributes, user email, location, source id and version. equals,
 * hashCode and toString are written by hand over all eighteen constructor properties, so two
 * instances are equal only when every property matches, and their hashes agree whenever they are
 * equal.
 */
package app.sync5

import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncDataMeasurableValue
import kotlinx.serialization.Serializable
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import time.Timestamp

/**
 * Encoding and decoding go through SyncDataExtraApiModelSerializer instead of a plugin-generated
 * serializer.
 */
@Serializable(with = SyncDataExtraApiModelSerializer::class)
/**
 * The SyncData Request Extra Log Model.
 */
internal class SyncDataRequestExtraLogApiModel(
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Timestamp,
    override val createdTimestamp: Timestamp,
    override val historyId: String?,
    override val isDeleted: Boolean,
    override val comment: String,
    override val fileName: String?,
    override val factId: String?,
    override val brameTorId: Int?,
    val updatedAttributes: List<String>,
    val userEmail: String,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    val location: SyncDataRequestLocation?,
    val sourceId: String,
    val version: Int
) : SyncDataMeasurableValue {
    /**
     * Compares properties in declaration order and returns false on the first mismatch. Any other
     * type is unequal, two null values compare equal, and lists compare element by element in
     * order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SyncDataRequestExtraLogApiModel) return false
        if (id != other.id) return false
        if (datasetId != other.datasetId) return false
        if (visitId != other.visitId) return false
        if (referenceDimensionId != other.referenceDimensionId) return false
        if (timestamp != other.timestamp) return false
        if (createdTimestamp != other.createdTimestamp) return false
        if (historyId != other.historyId) return false
        if (isDeleted != other.isDeleted) return false
        if (comment != other.comment) return false
        if (fileName != other.fileName) return false
        if (factId != other.factId) return false
        if (brameTorId != other.brameTorId) return false
        if (updatedAttributes != other.updatedAttributes) return false
        if (userEmail != other.userEmail) return false
        if (dimensions != other.dimensions) return false
        if (location != other.location) return false
        if (sourceId != other.sourceId) return false
        if (version != other.version) return false

        return true
    }

    /**
     * Uses the 31-multiplier scheme over the same properties that equals checks, so equal
     * instances always hash alike; a null property adds 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + datasetId.hashCode()
        result = 31 * result + (visitId?.hashCode() ?: 0)
        result = 31 * result + (referenceDimensionId?.hashCode() ?: 0)
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + createdTimestamp.hashCode()
        result = 31 * result + (historyId?.hashCode() ?: 0)
        result = 31 * result + isDeleted.hashCode()
        result = 31 * result + comment.hashCode()
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + (factId?.hashCode() ?: 0)
        result = 31 * result + (brameTorId?.hashCode() ?: 0)
        result = 31 * result + updatedAttributes.hashCode()
        result = 31 * result + userEmail.hashCode()
        result = 31 * result + dimensions.hashCode()
        result = 31 * result + (location?.hashCode() ?: 0)
        result = 31 * result + sourceId.hashCode()
        // version is added as its raw Int, so with a running result r and version 3 the hash is 31
        // * r + 3, and overflow wraps.
        result = 31 * result + version

        return result
    }

    /**
     * Lists every property in declaration order; lists such as dimensions print through their own
     * toString.
     */
    override fun toString(): String = "SyncDataRequestExtraLogAPIModel(" +
        "id=$id, " +
        "datasetId=$datasetId, " +
        "visitId=$visitId, " +
        "referenceDimensionId=$referenceDimensionId, " +
        "timestamp=$timestamp, " +
        "createdTimestamp=$createdTimestamp, " +
        "historyId=$historyId, " +
        "isDeleted=$isDeleted, " +
        "comment=$comment, " +
        "fileName=$fileName, " +
        "factId=$factId, " +
        "brameTorId=$brameTorId, " +
        "updatedAttributes=$updatedAttributes, " +
        "userEmail=$userEmail, " +
        "dimensions=$dimensions, " +
        "location=$location, " +
        "sourceId=$sourceId, " +
        "version=$version)"
}
