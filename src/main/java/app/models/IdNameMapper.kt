/*
 * Reduces an ApiBrameTor to an IdNameModel, converting its id with toInt().
 */
package app.models

import networking.models.response.ApiBrameTor

fun ApiBrameTor.toIdNameModel(): IdNameModel {
    return IdNameModel(
        id = id.toInt(),
        name = name
    )
}
