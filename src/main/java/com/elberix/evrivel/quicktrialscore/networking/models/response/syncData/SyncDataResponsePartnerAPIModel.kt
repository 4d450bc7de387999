/*
 * Holds a partner's id and name from a sync-data response.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.Serializable

@Serializable
data class SyncDataResponsePartnerAPIModel(
    val id: String,
    val name: String
)
