package app.facts

import app.models.UnitSystemModel
import app.trial3.UnitSystem

/**
 * The unit system's id and name are copied unchanged.
 */
fun UnitSystem.toChange(): UnitSystemModel {
    return UnitSystemModel(
        id = id,
        name = name,
    )
}
