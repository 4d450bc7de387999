/*
 * Sealed base; subclasses override version with their own JSON field name.
 */
package networking.models.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed class MinimumRequiredAppVersionResponse {

    @Transient
    open val version: Int? = null

}
