/*
 * Immutable record of a measurement's id, name, order and optional unit.
 */
package app.chart

import app.models.UnitModel

data class MeasurementInfo(
    val id: Int,
    val name: String,
    val order: Int,
    val unit: UnitModel?
)
