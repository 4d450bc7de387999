/*
 * Maps every unit by id; when ids repeat, associateBy keeps the last unit.
 */
package app.trial4

import app.models.UnitModel

suspend fun DatasetDetailLoader.indexById(): Map<Int, UnitModel> {
    return unitStore.getAll().associateBy { it.id }
}
