/*
 * Holds one sync record together with a source id and a version, and gives it value semantics
 * written out by hand. equals, hashCode and toString each walk the same nineteen constructor
 * properties in the same order, so a property added to the constructor must be added to all three
 * to keep equal objects hashing alike. The overridden properties come from SyncTrialExtraAPIModel,
 * while updatedAttributes, userEmail, location, sourceId and version exist only on this class.
 */
package app.sync6

import kotlinx.datetime.Instant
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialExtraAPIModel
import kotlinx.serialization.Serializable
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel

/**
 * Serialised only through SyncTrialRequestExtraLogApiModelSerializer, which the plugin's
 * serializer() returns. It carries the same fields as the non-log model plus sourceId and version.
 */
@Serializable(with = SyncTrialRequestExtraLogApiModelSerializer::class)
class SyncTrialRequestExtraLogApiModel(

    override val id: String,
    override val datasetId: Int,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String?,

    override val isDeleted: Boolean,
    override val comment: String,
    override val fileName: String?,
    override val fileURL: String?,
    override val factId: String?,
    override val brameTorId: Int?,
    val updatedAttributes: List<String>,

    val userEmail: String,
    override val dimensions: List<FactDimensionEntryAPIModel>,

    val location: LocationApiModel?,
    val sourceId: String,
    val version: Int
) : SyncTrialExtraAPIModel {

    /**
     * Equal only to another SyncTrialRequestExtraLogApiModel whose every property matches; an
     * instance of any other SyncTrialExtraAPIModel type is never equal, even with identical shared
     * fields.
     */
    override fun equals(other: Any?): Boolean {
        // The same reference short-circuits the property comparison.
        if (this === other) return true
        if (other !is SyncTrialRequestExtraLogApiModel) return false

        // Lists compare element by element in order, so the same dimensions in a different order
        // make two instances unequal.
        return id == other.id &&
            datasetId == other.datasetId &&
            visitId == other.visitId &&
            referenceDimensionId == other.referenceDimensionId &&
            timestamp == other.timestamp &&
            createdTimestamp == other.createdTimestamp &&
            historyId == other.historyId &&
            isDeleted == other.isDeleted &&
            comment == other.comment &&
            fileName == other.fileName &&
            fileURL == other.fileURL &&
            factId == other.factId &&
            brameTorId == other.brameTorId &&
            updatedAttributes == other.updatedAttributes &&
            userEmail == other.userEmail &&
            dimensions == other.dimensions &&
            location == other.location &&
            sourceId == other.sourceId &&
            version == other.version
    }

    /**
     * Folds every property with the 31 multiplier, and Int arithmetic wraps silently on overflow,
     * which is harmless for a hash. Null properties add 0 and the two Int properties are added as
     * they are, for example an id hash h with datasetId 7 gives 31*h + 7 after the second step.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = (31 * result) + datasetId
        result = (31 * result) + (visitId?.hashCode() ?: 0)
        result = (31 * result) + (referenceDimensionId?.hashCode() ?: 0)
        result = (31 * result) + timestamp.hashCode()
        result = (31 * result) + createdTimestamp.hashCode()
        result = (31 * result) + (historyId?.hashCode() ?: 0)
        result = (31 * result) + isDeleted.hashCode()
        result = (31 * result) + comment.hashCode()
        result = (31 * result) + (fileName?.hashCode() ?: 0)
        result = (31 * result) + (fileURL?.hashCode() ?: 0)
        result = (31 * result) + (factId?.hashCode() ?: 0)
        result = (31 * result) + (brameTorId?.hashCode() ?: 0)
        result = (31 * result) + updatedAttributes.hashCode()
        result = (31 * result) + userEmail.hashCode()
        result = (31 * result) + dimensions.hashCode()
        result = (31 * result) + (location?.hashCode() ?: 0)
        result = (31 * result) + sourceId.hashCode()
        result = (31 * result) + version
        return result
    }

    /**
     * Prints every property, userEmail and comment among them, so the text carries whatever those
     * fields hold.
     */
    override fun toString(): String {
        return "SyncTrialRequestExtraLogAPIModel(id=$id, datasetId=$datasetId, visitId=$visitId, " +
            "referenceDimensionId=$referenceDimensionId, timestamp=$timestamp, " +
            "createdTimestamp=$createdTimestamp, historyId=$historyId, isDeleted=$isDeleted, " +
            "comment=$comment, fileName=$fileName, fileURL=$fileURL, factId=$factId, " +
            "brameTorId=$brameTorId, updatedAttributes=$updatedAttributes, " +
            "userEmail=$userEmail, dimensions=$dimensions, location=$location, " +
            "sourceId=$sourceId, version=$version)"
    }
}
