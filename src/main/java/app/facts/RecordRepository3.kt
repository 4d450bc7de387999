/*
 * Adapts DimensionMetaQueries to the untyped TableDao interface. Reads turn rows into
 * DimensionMetaModel through toRecord. addAll upserts one model per query call, and acceptAll
 * passes the given id list to deleteOrphans.
 */
package app.facts

import app.inappmessaging.storage.TableDao
import app.models.DimensionMetaModel
import app.trial3.DimensionMetaQueries

class RecordRepository3(private val queries: DimensionMetaQueries) : TableDao {

    /**
     * Every key must be an Int, or the cast throws. If two rows share an id, associateBy keeps the
     * last one.
     */
    override fun queryTableMap(keys: Collection<*>): Map<Int, DimensionMetaModel> {
    return queries
        .queryByIds(keys.map { it as Int })
        .executeAsList()
        .map { it.toRecord() }
        .associateBy { it.id }
}

    override fun addAll(items: Collection<*>) {

        items.map { it as DimensionMetaModel }.forEach { value ->
            queries.upsert(
                id = value.id, name = value.name, slug = value.slug, isDate = value.isDate,
            )
        }
    }

    /**
     * The id of the site dimension meta (slug 'site'); callers pass it on as the site's dimension id.
     */
    override fun countRows(): Int = queries.getSiteDimensionMetaId().executeAsOne()

    override fun getAll(): List<DimensionMetaModel> = queries.selectAll().executeAsList().map { it.toRecord() }

    override fun clear() {
        queries.deleteAll()
    }

    /**
     * An empty list still calls deleteOrphans once, with that empty list. A non-empty list is
     * passed in chunks of 500, so 1,001 ids make three calls (500, 500, 1).
     */
    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        when {
            trialIdsToKeep.isEmpty() -> {
               queries.deleteOrphans(trialIdsToKeep)
            }
            else -> trialIdsToKeep.chunked(500).forEach {
                queries.deleteOrphans(it)
            }
        }
    }
}
