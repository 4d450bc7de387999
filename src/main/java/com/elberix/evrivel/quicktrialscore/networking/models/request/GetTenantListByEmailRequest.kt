/*
 * Serializable request body holding one field, the email, encoded under the key email.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Serializable

@Serializable
data class GetTenantListByEmailRequest (
    val email: String
)
