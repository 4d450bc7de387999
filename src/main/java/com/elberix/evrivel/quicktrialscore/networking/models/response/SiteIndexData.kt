/*
 * Serializable response model: a site name plus nullable customer and partner.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class SiteIndexData(
    val name: String,
    val customer: String?,
    val partner: String?
)
