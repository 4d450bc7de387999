/*
 * Serializable dimension definition; only the is_date key is renamed, onto isDate.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SyncDataDimensionMetaAPIModel(
    val id: String,
    val name: String,
    val slug: String,
    @SerialName("is_date") val isDate: Boolean
)
