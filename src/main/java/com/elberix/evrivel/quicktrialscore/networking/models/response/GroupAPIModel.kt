/*
 * Decodes a group whose id and name are both required strings.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class GroupAPIModel(
    val id: String,
    val name: String
)
