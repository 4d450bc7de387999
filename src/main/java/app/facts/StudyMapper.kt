/*
 * Maps a Dimension row to a DimensionModel field by field, always with an empty attributes list.
 */
package app.facts

import app.models.DimensionModel
import app.trial3.Dimension

fun Dimension.toStudy() = DimensionModel(
    id = id,
    anonymizedCode = anonymizedCode,
    name = name,
    state = state,
    dimensionMetaId = dimensionMetaId,
    createdTimestamp = this.createdTimestamp,
    attributes = listOf(),
)
