/*
 * Serializable request model that pairs a trial id with an optional version and permission hash.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Version and hash are nullable, so a token can carry only the trial id.
 */
@Serializable
data class SyncToken(
    @SerialName("trial_id")
    val id: String,
    val version: String?,
    @SerialName("permission_hash")
    val hash: String?
)
