package app.facts

import app.models.UnitSystemModel
import app.trial3.UnitSystem2

/**
 * The unit system name is carried over as changeType.
 */
fun UnitSystem2.toChange(): UnitSystemModel {
    return UnitSystemModel(
        id = id,
        changeType = name,
    )
}
