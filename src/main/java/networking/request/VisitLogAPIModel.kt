/*
 * Defines the request payload for a logged change to a visit. It carries the visit's fields plus
 * the log's source_id and version. Unlike VisitAPIModel, scheduled_visit_id is a string here, and
 * no completion flag is included.
 */
package networking.request

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name gives this payload its own type name in polymorphic output.
 */
@Serializable
@SerialName("com.elberix.evrivel.quicktrialscore.networking.models.request.VisitLogAPIModel")
data class VisitLogAPIModel(

    @SerialName("id")
    val id: String,

    @SerialName("scheduled_visit_id")
    val scheduledVisitId: String,

    @SerialName("site_id")
    val siteId: String?,

    @SerialName("deleted")
    val isDeleted: Boolean,

    @SerialName("history_id")
    val historyId: String,

    @SerialName("date")
    val date: LocalDate?,

    @SerialName("timestamp")
    val timestamp: Instant?,

    @SerialName("created_timestamp")
    val createdTimestamp: Instant?,

    @SerialName("source_id")
    val sourceId: String,

    @SerialName("version")
    val version: Int
)
