/*
 * Serializable, mutable tenant record whose fields are all nullable, with expirationDate decoded
 * as a kotlinx LocalDate.
 */
package networking.models.response

import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelectedTenant(
    var name: String?,
    var slug: String?,
    @SerialName("expiration_date")
    var expirationDate: LocalDate?,
    @SerialName("selective_sync_option")
    var isSelectiveSyncEnabled: Boolean? = null
)
