package app.facts

import app.inappmessaging.storage.TableDao
import app.models.DimensionMetaModel
import app.trial3.DimensionMetaQueries

class RecordRepository3(private val queries: DimensionMetaQueries) : TableDao {

    /**
     * With duplicate ids, associateBy keeps the last model mapped for that id.
     */
    override fun listByIds(ids: Collection<String>): Map<Int, DimensionMetaModel> {
    return queries
        .queryByIds(ids)
        .executeAsList()
        .map { it.toRecord() }
        .associateBy { it.id }
}

    /**
     * Each insert runs on its own; a failure midway leaves earlier rows written.
     */
    override fun addAll(values: Collection<DimensionMetaModel>) {

        values.forEach { value ->
            queries.insertDimensionMeta(
                id = value.id, name = value.name, slug = value.slug, isDate = value.isDate,
            )
        }
    }

    /**
     * toInt wraps a count above Int.MAX_VALUE.
     */
    override fun countRows(): Int = queries.countRows().executeAsOne().toInt()

    override fun acceptAll(trialIdsToKeep: Collection<String>) {
        // An empty collection still makes one delete call; otherwise 1200 ids make three calls of
        // 500, 500 and 200.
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
