/*
 * Defines the serializable request payload for one visit, binding each property to a snake_case
 * JSON key. Dates and times use kotlinx-datetime LocalDate and Instant, and the site id and all
 * three time fields may be null.
 */
package networking.request

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level serial name sets the type's name in polymorphic output, separate from the Kotlin
 * package.
 */
@Serializable
@SerialName("com.elberix.evrivel.quicktrialscore.networking.models.request.VisitAPIModel")
data class VisitAPIModel(

    @SerialName("id")
    val id: String,

    @SerialName("scheduled_visit_id")
    val scheduledVisitId: Int,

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

    @SerialName("marked_completed")
    val markedCompleted: Boolean,
)
