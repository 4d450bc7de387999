/*
 * Serializable body holding a single email field, sent under key email.
 */
package networking.request

import kotlinx.serialization.Serializable

@Serializable
data class GetTenantListByEmailRequest(
    val email: String
)
