/*
 * Stores extras and their ordered dimensions behind the queue interface, using two sets of
 * generated queries: one for the Extra table and one for the rows linking dimensions to an extra.
 * Writes go through enqueue or addAll, which write the extra row and then rebuild its dimension
 * rows from the model. Most reads run a joined query that returns one row per extra and dimension,
 * then fold those rows back into one ExtraModel per id, taking the extra's fields from its first
 * row. Sync state is changed by calls such as selectAt, removeAt, refresh and close, which pass
 * straight to the queries.
 */
package app.facts

import kotlinx.datetime.Instant
import app.inappmessaging.storage.QueueDao
import app.trial3.ExtraDimensionQueries
import app.trial3.ExtraQueries
import app.trial3.FactExtras
import app.download.GenericFileModel
import app.models.EntryDimensionModel
import app.models.ExtraModel

/**
 * Holds no state besides the two query objects, so every call reads or writes the database
 * directly.
 */
class FactDimensionRepository(
    private val queries: ExtraQueries,
    private val dimensionQueries: ExtraDimensionQueries,
) : QueueDao {

    // Nothing is cached in front of the Extra table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    /**
     * This only flags the row through markDeleted. removeFromQueue below calls deleteExtra
     * instead.
     */
    override fun deleteFromQueue(id: String) {
        queries.markDeleted(id)
    }

    override fun matches(date: Instant): Boolean {
        // The query yields a single Boolean row, and executeAsOne returns it.
        return queries.findExactMatchesDate(date).executeAsOne()
    }

    override fun listQueue() = queries.getQueue().executeAsList()

    override fun addAll(values: Collection<*>) {
        // This is an unchecked cast, so an element that is not an ExtraModel fails with
        // ClassCastException only when the loop first touches it.
        values as Collection<ExtraModel>
        values.forEach {
            // Uses updateExtra, where enqueue uses insertOrReplace.
            queries.updateExtra(
                timestamp = it.timestamp,
                createdTimestamp = it.createdTimestamp,
                latitude = it.latitude,
                longitude = it.longitude,
                altitude = it.altitude,
                horizontalAccuracy = it.horizontalAccuracy,
                verticalAccuracy = it.verticalAccuracy,
                locationValidUntil = it.locationValidUntil,
                updatedAttributes = it.updatedAttributes,
                filename = it.filename,
                url = it.url,
                comment = it.comment,
                state = it.state,
                isCreatedLocally = it.isCreatedLocally,
                isDeleted = it.isDeleted,
                isUploaded = it.isUploaded,
                historyId = it.historyId,
                referenceDimensionId = it.referenceDimensionId,
                visitId = it.visitId,
                datasetId = it.datasetId,
                brameTorId = it.brameTorId,
                id = it.id,
                factId = it.factId,
            )
            // Clearing the old dimension rows first makes the stored set match the model's list
            // instead of adding to what was there.
            dimensionQueries.deleteByExtraId(it.id)
            it.dimensions.forEach { dimension ->
                dimensionQueries.insertExtra(
                    order = dimension.order,
                    extraId = it.id,
                    dimensionId = dimension.dimensionId,
                    dimensionMetaId = dimension.dimensionMetaId,
                )
            }
        }
    }

    override fun listQueueEntries() = queries.getQueueEntries().executeAsList()

    override fun listQueueByName(visitId: String) = queries.getAllExtraIdsInVisit(visitId).executeAsList()

    override fun listQueueByKeys(extraIds: Collection<*>): List<ExtraModel> {
        // An empty input skips the database entirely. Otherwise ids are bound 500 at a time, so
        // 1,200 ids run three queries of 500, 500 and 200 and their rows are joined.
        val chunks = if (extraIds.isEmpty()) {
            emptyList()
        } else {
            extraIds.map { it as String }.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
                queries.getById(chunk).executeAsList()
            }
        }

        // groupBy keeps ids in first-seen order, and every row of an extra is gathered before it
        // is folded, even when the rows come from different chunks.
        val optionalFactsWithDimensions = chunks.groupBy { it.id }.map { (_, rows) ->
            val row = rows.first()
            row.toModel(
                dimensions = rows.mapNotNull { dimension ->
                    if (dimension.order != null && dimension.dimensionId != null && dimension.dimensionMetaId != null) {
                        EntryDimensionModel(
                            order = dimension.order!!,
                            dimensionId = dimension.dimensionId!!,
                            dimensionMetaId = dimension.dimensionMetaId!!,
                        )
                    } else {
                        null
                    }
                },
            )
        }
        return optionalFactsWithDimensions
    }

    override fun queueIdsById(resourceId: Int): Set<Pair<String, Int?>> {
        // toSet drops repeated pairs, so several extras sharing a factId and brameTorId appear
        // once.
        return queries.getFactAndBrameTorIdOfExtrasInTrial(resourceId).executeAsList().map {
            it.factId to it.brameTorId
        }.toSet()
    }

    override fun enqueue(extra: ExtraModel) {
        queries.insertOrReplace(
            id = extra.id,
            timestamp = extra.timestamp,
            createdTimestamp = extra.createdTimestamp,
            latitude = extra.latitude,
            longitude = extra.longitude,
            altitude = extra.altitude,
            horizontalAccuracy = extra.horizontalAccuracy,
            verticalAccuracy = extra.verticalAccuracy,
            locationValidUntil = extra.locationValidUntil,
            updatedAttributes = extra.updatedAttributes,
            filename = extra.filename,
            url = extra.url,
            comment = extra.comment,
            state = extra.state,
            isCreatedLocally = extra.isCreatedLocally,
            isDeleted = extra.isDeleted,
            isUploaded = extra.isUploaded,
            historyId = extra.historyId,
            referenceDimensionId = extra.referenceDimensionId,
            visitId = extra.visitId,
            datasetId = extra.datasetId,
            brameTorId = extra.brameTorId,
            factId = extra.factId,
        )

        // Replace any dimensions already stored for this extra.
        dimensionQueries.deleteByExtraId(extra.id)
        // Dimensions are written in list order, each with its own order value.
        extra.dimensions.forEach { dimension ->
            dimensionQueries.insertExtra(
                order = dimension.order,
                extraId = extra.id,
                dimensionId = dimension.dimensionId,
                dimensionMetaId = dimension.dimensionMetaId,
            )
        }
    }

    override fun removeAt(resourceId: Int) {
        return queries.markSyncedForTrial(resourceId)
    }

    override fun selectAt(resourceId: Int) {
        return queries.prepareForTrialSync(resourceId)
    }

    override fun refresh() {
        return queries.prepareForSync()
    }

    override fun listQueueItems(): List<Pair<GenericFileModel, Instant>> {
        return queries.getFilesToDownload().executeAsList().map {
            // A missing filename becomes an empty name, but a null url throws at the !! here, so
            // getFilesToDownload must only return rows with a url.
            GenericFileModel(
                name = it.filename ?: "",
                url = it.url!!,
            ) to it.timestamp
        }
    }

    override fun snapshot(): List<ExtraModel> = toModels(queries.getForSync().executeAsList())

    /**
     * Rows are grouped by extra id. A row with a null extraId stands for an extra with no
     * dimensions and adds none, so extra A with two dimension rows yields one model with two
     * dimensions, while extra B with a single null row yields a model with an empty list. For any
     * other row, a null order, dimensionId or dimensionMetaId throws at the !!. Dimensions keep
     * row order and are not sorted here.
     */
    private fun toModels(flatResults: List<FactExtras>): List<ExtraModel> {
        return flatResults.groupBy { it.id }.map { (_, rows) ->
            val row = rows.first()
            row.toModel(
                dimensions = rows.filter { it.extraId != null }.map { dimension ->
                    EntryDimensionModel(
                        order = dimension.order!!,
                        dimensionId = dimension.dimensionId!!,
                        dimensionMetaId = dimension.dimensionMetaId!!,
                    )
                },
            )
        }
    }

    /**
     * Same folding as snapshot, over every extra whatever its state.
     */
    override fun getAll(): List<ExtraModel> = toModels(queries.selectAll().executeAsList())

    /**
     * Dimension rows go before the extras they belong to.
     */
    override fun clear() {
        dimensionQueries.deleteAll()
        queries.deleteAll()
    }

    override fun isQueueEmpty(): Boolean {
        return queries.hasPendingSync().executeAsOne()
    }

    override fun close() {
        return queries.markSynced()
    }

    override fun removeFromQueue(extraIds: Collection<*>) {
        // Deletes one id per call with no chunking, and the dimension rows are not touched here.
        extraIds.forEach { queries.deleteExtra(it as String) }
    }

    /**
     * Same folding as snapshot: one model per id, fields from the first row, and
     * dimensions only from rows with a non-null extraId.
     */
    override fun getPage(resourceId: Int): List<ExtraModel> =
        toModels(queries.getForTrialSync(resourceId).executeAsList())

    override fun listQueueHeads(): List<Pair<String, String>> {
        return queries.getFilesToUpload().executeAsList().map { it.id to it.filename }
    }

    override fun listQueueById(resourceId: Int): List<Pair<String, String>> {
        return queries.getTrialFilesToUpload(resourceId).executeAsList().map { it.id to it.filename }
    }

    override fun listQueueFiltered(resourceId: Int, dimensionIds: Collection<*>): List<ExtraModel> {
        // Empty ids are dropped before counting, so ["a", "", "b"] becomes ["a", "b"] with count
        // 2, and the count passed always equals the size of the list passed.
        val filteredDimensions = dimensionIds.map { it as String }.filterNot(String::isEmpty)
        // Unlike listQueueByKeys, the ids are bound in one query without chunking.
        return queries.findExactMatches(
            datasetId = resourceId,
            count = filteredDimensions.size.toLong(),
            dimensions = filteredDimensions,
        ).executeAsList().groupBy { it.id }.map { (_, rows) ->
            val row = rows.first()
            row.toModel(
                dimensions = rows.map {
                    // Every returned row carries a matched dimension, so its columns are read with !!.
                    EntryDimensionModel(
                        order = it.order!!,
                        dimensionId = it.dimensionId!!,
                        dimensionMetaId = it.dimensionMetaId!!,
                    )
                },
            )
        }
    }

    /**
     * Builds the models in a single pass rather than with groupBy, so repeated dimension rows
     * collapse and dimensions come out sorted.
     */
    override fun listQueueByIds(factIds: Collection<*>): List<ExtraModel> {
        val flatResults = if (factIds.isEmpty()) {
            emptyList()
        } else {
            factIds.map { it as String }.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
                queries.getFactExtras(chunk).executeAsList()
            }
        }

        // mutableMapOf keeps insertion order, so models come back in the order each id first
        // appears in the rows.
        val factMap = mutableMapOf<String, ExtraModel>()
        // A set per extra keeps dimension rows that are equal under EntryDimensionModel's equals
        // only once.
        val dimensionsMap = mutableMapOf<String, MutableSet<EntryDimensionModel>>()

        flatResults.forEach { row ->
            if (!factMap.containsKey(row.id)) {
                factMap[row.id] = row.toModel(
                    dimensions = emptyList(), // placeholder replaced below after iterating over all rows
                )
            }

            val dimensionId = row.dimensionId
            // A row is read as a dimension only when dimensionId is set; order and dimensionMetaId
            // must then be non-null, or the !! throws.
            if (dimensionId != null) {
                val set = dimensionsMap.getOrPut(row.id) { mutableSetOf() }
                set.add(
                    EntryDimensionModel(
                        order = row.order!!,
                        dimensionId = dimensionId,
                        dimensionMetaId = row.dimensionMetaId!!,
                    ),
                )
            }
        }

        // Each placeholder is swapped for its dimensions sorted by ascending order; an extra with
        // no dimension rows keeps an empty list.
        return factMap.values.map { model ->
            model.copy(dimensions = dimensionsMap[model.id]?.sortedWith(ItemOrderComparator()) ?: emptyList())
        }
    }

    /**
     * One extra from one of its joined rows (every row of an extra repeats the extra's fields),
     * with the given dimensions.
     */
    private fun FactExtras.toModel(dimensions: List<EntryDimensionModel>) = ExtraModel(
        id = id,
        timestamp = timestamp,
        createdTimestamp = createdTimestamp,
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        horizontalAccuracy = horizontalAccuracy,
        verticalAccuracy = verticalAccuracy,
        locationValidUntil = locationValidUntil,
        updatedAttributes = updatedAttributes?.map { it as String },
        filename = filename,
        url = url,
        comment = comment,
        state = state,
        isCreatedLocally = isCreatedLocally,
        isDeleted = isDeleted,
        isUploaded = isUploaded,
        historyId = historyId,
        referenceDimensionId = referenceDimensionId,
        visitId = visitId,
        datasetId = datasetId,
        brameTorId = brameTorId,
        factId = factId,
        dimensions = dimensions,
    )

    private companion object {
        // Maximum number of ids bound in one query.
        private const val SQL_CHUNK_SIZE = 500
    }

    /**
     * Returns the historyId of each stored extra.
     */
    override fun getForRefresh(): List<String> = queries.getAllHistoryIds().executeAsList()
}
