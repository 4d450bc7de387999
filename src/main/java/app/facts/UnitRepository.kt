/*
 * Reads and writes measurement units through UnitQueries, turning each MeasurementUnit row into a
 * UnitModel with toScheduleItem and writing UnitModel values back with upsert. Id lists arrive
 * untyped and are cast to Int, then sent to the database in batches of 500.
 */
package app.facts

import app.inappmessaging.storage.TriggerDao
import app.models.UnitModel
import app.trial3.MeasurementUnit
import app.trial3.UnitQueries

internal class UnitRepository(private val queries: UnitQueries) : TriggerDao {
    /**
     * Results follow batch order, then the query's order within each batch. An empty list returns
     * without a query.
     */
    override fun listTriggersByKeys(keys: List<*>): List<UnitModel> {
        val unitIds = keys.map { it as Int }
        // Ids are queried in batches of 500
        val units = if (unitIds.isEmpty()) {
            emptyList()
        } else {
            unitIds.chunked(500).flatMap { ids -> queries.getByIds(ids).executeAsList() }
        }
        return units
            .map(MeasurementUnit::toScheduleItem)
    }

    override fun getTriggerStore(): UnitModel? {
        // Returns null when the query yields no row.
        return queries.getSquareMeterUnit().executeAsOneOrNull()?.toScheduleItem()
    }

    override fun listTriggers(): List<UnitModel> {
        return queries.getOrderedUnits().executeAsList().map(MeasurementUnit::toScheduleItem)
    }

    override fun addAll(values: Collection<*>) {
        // A non-UnitModel element throws ClassCastException after the earlier elements were
        // already upserted.
        values.map { it as UnitModel }.forEach {
            // Each unit is upserted under its own id.
            queries.upsert(
                name = it.name,
                description = it.description,
                unitCategory = it.unitCategory,
                conversionFactor = it.conversionFactor,
                conversionOffset = it.conversionOffset,
                isDeleted = it.isDeleted,
                unitSystemId = it.unitSystemId,
                id = it.id
            )
        }
    }

    override fun getAll(): List<UnitModel> {
        return queries.selectAll().executeAsList().map(MeasurementUnit::toScheduleItem)
    }

    override fun clear() {
        queries.deleteAll()
    }

    /**
     * Unlike the read path, an empty list is still sent to deleteByIds once rather than skipped.
     */
    override fun deleteTriggers(triggers: Collection<*>) {
        val ids = triggers.map { it as Int }
        if (ids.isEmpty()) {
            queries.deleteByIds(ids)
            return
        }
        ids.chunked(500).forEach { queries.deleteByIds(it) }
    }

    /**
     * Each batch of up to 500 ids goes to deleteUnusedForTrials in its own call. An empty list is
     * still passed once.
     */
    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteUnusedForTrials(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach { queries.deleteUnusedForTrials(it) }
    }
}
