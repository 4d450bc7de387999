/*
 * Holds a partner's numeric id and name decoded from tenant sync JSON.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTenant

import kotlinx.serialization.Serializable

@Serializable
data class SyncTenantPartnerAPIModel(
    val id: Int,
    val name: String,
)
