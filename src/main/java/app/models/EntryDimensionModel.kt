/*
 * Serializable reference from an entry to one dimension, by meta id and dimension id, with an
 * order value.
 */
package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.evrivel.quicktrialscore.models.EntryDimensionModel")
data class EntryDimensionModel(
	val order: Int,
	val dimensionMetaId: Int,
	val dimensionId: String
)
