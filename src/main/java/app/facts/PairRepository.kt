/*
 * Saves MeasurementUnit values to the derived-trait unit table and reads them back by id,
 * converting between generic ListDao lists and typed units.
 */
package app.facts

import app.dataset.dimension.MeasurementUnit
import app.inappmessaging.storage.ListDao
import app.trial3.DerivedTraitUnitQueries

class PairRepository(private val queries: DerivedTraitUnitQueries) : ListDao {

    override fun replaceAll(values: List<*>) {
        // This cast checks only that values is a List; an element of another type fails later,
        // when the loop reads it.
        values as List<MeasurementUnit>

    // Each unit is inserted in its own transaction
    for (unit in values){

        queries.transaction {
            queries.insert(brameTorId = unit.brameTorId,  unitLabel = unit.unitLabel)
        }
    }
}

    override fun listByIds(ids: Collection<String>): List<MeasurementUnit> {
    // Empty ids return an empty list without any query. Otherwise ids are queried in chunks of
    // 500, so 1,200 ids run three queries (500, 500, 200), and their rows are joined in chunk
    // order.
    return ids
        .takeIf { it.isNotEmpty() }
        ?.chunked(500)
        ?.flatMap { chunk ->
            queries.getByMeasurementIds(chunk).executeAsList()

        }
        ?.map { MeasurementUnit(it.brameTorId, it.unitLabel) }
        .orEmpty()
}
}
