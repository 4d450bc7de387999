/*
 * Serves DimensionModel data for SyncDao from two query sets: DimensionQueries for dimensions and
 * DimensionAttributeQueries for their attribute values. getPage and snapshot rebuild each
 * dimension, with its attributes, from rows grouped by id. The other reads go through toStudy and
 * carry no attributes. addAll updates each dimension and then inserts its attributes, while clear
 * and acceptAll delete attribute rows before dimension rows.
 */
package app.facts

import app.inappmessaging.storage.SyncDao
import app.models.DimensionAttributeValueModel
import app.models.DimensionModel
import app.trial3.DimensionAttributeQueries
import app.trial3.DimensionQueries
import app.trial4.IdValuePair
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class StudyRepository(
    private val queries: DimensionQueries,
    private val attributeQueries: DimensionAttributeQueries,
) : SyncDao {

    // Nothing is cached in front of the Dimension table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    /**
     * Each id must be a String. An empty collection returns an empty list without a query.
     * Otherwise ids are sent in chunks of 500, so 750 ids run two queries (500 and 250), and the
     * mapped results are concatenated.
     */
    override fun listSyncByIds(ids: Collection<*>): List<DimensionModel> {
        return ids.map { it as String }.takeIf { it.isNotEmpty() }
            ?.chunked(500)
            ?.flatMap { chunk ->
                queries
                    .getByIds(chunk)
                    .executeAsList()
                    .map { it.toStudy() }
            }.orEmpty()
    }

    /**
     * Writes through insertDimension, passing the current instant from Clock.System. The stored
     * time is therefore the moment of this call, not a value the caller supplies.
     */
    override fun updateSync(
        id: String,
        name: String,
        dimensionMetaId: Int,
    ) {
        queries.insertDimension(
            id, name, Clock.System.now(), dimensionMetaId,
        )
    }

    override fun matches(date: Instant): Boolean = queries.hasPendingSyncBeforeDate(date).executeAsOne()

    override fun isSyncing(): Boolean = queries.hasPendingSync().executeAsOne()

    /**
     * An empty collection makes one call of each delete with the empty list. Otherwise each chunk
     * of 500 runs both deletes, attributes first, before the next chunk starts. For 600 ids, that
     * is chunk 500 and then chunk 100.
     */
    override fun acceptAll(trialIdsToKeep: Collection<*>) {
        trialIdsToKeep as Collection<Int>
        when {
            trialIdsToKeep.isEmpty() -> {
                attributeQueries.deleteUnusedForTrials(trialIdsToKeep)

                queries.deleteOrphanedDimensions(trialIdsToKeep)
            }
            else -> trialIdsToKeep.chunked(500).forEach {
                attributeQueries.deleteUnusedForTrials(it)
                queries.deleteOrphanedDimensions(it)
            }

        }
    }

    override fun selectAt(id: Int) {
        queries.markTrialPreparing(id)
    }

    override fun removeAt(id: Int) {
        queries.markTrialSynced(id)
    }

    /**
     * Works like listSyncByIds, except that every chunk's query also filters by dimensionMetaId.
     */
    override fun listSyncPage(ids: Collection<*>, dimensionMetaId: Int): List<DimensionModel> {
        return ids.map { it as String }.takeIf { it.isNotEmpty() }
            ?.chunked(500)
            ?.flatMap { chunk ->
                queries
                    .getDimensionsFromList(
                        dimensionMetaId = dimensionMetaId,
                        id = chunk,
                    ).executeAsList()
                    .map { it.toStudy() }
            }.orEmpty()
    }

    override fun listPendingSync(): List<IdValuePair> =
    queries.getIdAndNameOfOrderedCrops().executeAsList().map { IdValuePair(it.id, it.name) }

    /**
     * executeAsOne throws when no dimension has this id. The result has empty attributes, because
     * it goes through toStudy.
     */
    override fun getSyncState(id: String): DimensionModel = queries.getById(id).executeAsOne().toStudy()

    /**
     * Rows are grouped by dimension id in first-seen order. The first row of each group supplies
     * the dimension's own fields. A row with a null dimensionId adds no attribute, so a dimension
     * with one such row gets an empty list, while three attribute rows give three attributes. When
     * dimensionId is set, type, value_ and attributeMetaId must be non-null, or the !! throws.
     */
    override fun getPage(page: Int): List<DimensionModel> =
    queries.getForTrialSync(page).executeAsList()
        .groupBy { it.id }
        .map { (key, rows) ->
            val first = rows.first()
            DimensionModel(
                name = first.name,
                anonymizedCode = first.anonymizedCode,
                id = key,
                state = first.state,
                createdTimestamp = first.createdTimestamp,
                dimensionMetaId = first.dimensionMetaId,
                attributes = rows.filter { it.dimensionId != null }
                    .map { DimensionAttributeValueModel.create(it.type!!, it.value_!!, it.attributeMetaId!!) },
            )
        }

    /**
     * Builds models the same way as getPage, but from every row that getForSync returns, with no
     * page argument.
     */
    override fun snapshot(): List<DimensionModel> =
    queries.getForSync().executeAsList()
        .groupBy { it.id }
        .map { (key, rows) ->
            val first = rows.first()
            DimensionModel(
                name = first.name,
                anonymizedCode = first.anonymizedCode,
                id = key,
                state = first.state,
                createdTimestamp = first.createdTimestamp,
                dimensionMetaId = first.dimensionMetaId,
                attributes = rows.filter { it.dimensionId != null }
                    .map { DimensionAttributeValueModel.create(it.type!!, it.value_!!, it.attributeMetaId!!) },
            )
        }

    /**
     * Attributes are always empty here, as in getSyncState.
     */
    override fun getAll(): List<DimensionModel> = queries.selectAll().executeAsList().map { it.toStudy() }

    /**
     * Attributes go before dimensions, as in acceptAll.
     */
    override fun clear() {
        attributeQueries.deleteAll()
        queries.deleteAllDimensions()
    }

    override fun refresh() {
        queries.markPreparingForSync()
    }

    /**
     * No transaction wraps these calls. Each dimension is updated, and then each of its attributes
     * is inserted as its own call, in list order.
     */
    override fun addAll(values: Collection<*>) {
        values as Collection<DimensionModel>
        values.forEach { study ->
            queries.updateDimension(
                id = study.id, name = study.name, anonymizedCode = study.anonymizedCode,
                dimensionMetaId = study.dimensionMetaId, state = study.state, createdTimestamp = study.createdTimestamp,
            )
            // Each attribute row is keyed to its dimension through study.id, so the dimension
            // write above precedes its attributes.
            study.attributes.forEach {
                    att ->

                attributeQueries.insertDimensionAttribute(
                    dimensionId = study.id, attributeMetaId = att.attributeMetaId, value_ = att.valueText,
                    type = att.type,
                )
            }
        }
    }

    override fun close() {
        queries.markSynced()
    }
}
