/*
 * Kotlinx-serializable response item pairing an integer id with a name.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class AttributeChoiceAPIModel(
  val id: Int,
  val name: String,
)
