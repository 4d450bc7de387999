/*
 * Serializable response holding an id, a name and a nested list of choice items.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class AttributeChoiceListAPIModel(
  val id: Int,
  val name: String,
  val choices: List<AttributeChoiceAPIModel>,
)
