/*
 * Holds a customer's numeric id and name, decoded from JSON with kotlinx.serialization.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class CustomerAPIModel(
    val id: Int,
    val name: String,
)
