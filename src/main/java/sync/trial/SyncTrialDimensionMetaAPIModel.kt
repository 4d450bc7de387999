/*
 * JSON shape of a dimension meta in trial sync, with is_date mapped to isDate.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTrialDimensionMetaAPIModel(
    val id: Int,
    val name: String,
    val slug: String,
    @SerialName("is_date")
    val isDate: Boolean,
)
