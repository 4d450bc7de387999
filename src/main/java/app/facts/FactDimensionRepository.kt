package app.facts

import kotlinx.datetime.Instant
import app.inappmessaging.storage.QueueDao
import app.trial3.ExtraDimensionQueries
import app.trial3.ExtraQueries
import app.download.GenericFileModel
import app.models.EntryDimensionModel
import app.models.ExtraModel

/**
 * Stores extras as queue items. Extra rows live in one table and their dimensions in another,
 * linked through the extra id.
 */
class FactDimensionRepository(
    private val queries: ExtraQueries,
    private val dimensionQueries: ExtraDimensionQueries,
) : QueueDao {
    /**
     * This only flags the row through markDeleted. The collection overload below calls deleteExtra
     * instead.
     */
    override fun removeFromQueue(id: String) {
        queries.markDeleted(id)
    }

    override fun matches(date: Instant): Boolean {
        return queries.findExactMatchesDate(date).executeAsOne()
    }

    override fun listQueue() = queries.getQueue().executeAsList()

    override fun updateQueue(values: Collection<ExtraModel>) {
        values.forEach {
            queries.updateExtra(
                updatedAt = it.updatedAt,
                createdAt = it.createdAt,
                latitude = it.latitude,
                longitude = it.longitude,
                altitude = it.altitude,
                horizontalAccuracy = it.horizontalAccuracy,
                verticalAccuracy = it.verticalAccuracy,
                timestamp = it.timestamp,
                updatedBy = it.updatedBy,
                filename = it.filename,
                url = it.url,
                comment = it.comment,
                status = it.status,
                isSynchronized = it.isSynchronized,
                isDeleted = it.isDeleted,
                remoteFilename = it.remoteFilename,
                resourceId = it.resourceId,
                studyId = it.studyId,
                entryId = it.entryId,
                plotId = it.plotId,
                dataId = it.optionalFactMetaDataId,
                id = it.id,
                isLocal = it.isLocal,
            )
            // The dimension rows are rewritten from scratch. Stale ones are deleted before the
            // current list is inserted, so an extra given an empty list keeps no dimensions.
            dimensionQueries.deleteByExtraId(it.id)
            it.dimensions.forEach { dimension ->
                dimensionQueries.insertExtra(
                    itemOrder = dimension.itemOrder,
                    extraEntityId = it.id,
                    dimensionId = dimension.dimensionId,
                    dimensionsMetaDataId = dimension.dimensionsMetaDataId,
                )
            }
        }
    }

    override fun listQueueEntries() = queries.getQueueEntries().executeAsList()

    override fun listQueueByName(visitId: String) = queries.getAllExtraIdsInVisit(visitId).executeAsList()

    override fun listQueueByKeys(extraIds: Collection<String>): List<ExtraModel> {
        // An empty input returns an empty list without running any query. Otherwise ids are
        // queried in chunks; for example, 1,201 ids run as 500, 500 and 201.
        val chunks = if (extraIds.isEmpty()) {
            emptyList()
        } else {
            extraIds.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
                queries.getById(chunk).executeAsList()
            }
        }

        // Extras are joined to their dimensions, giving one row per dimension. Grouping by id
        // folds them back into one model per extra. All extra fields come from the first row,
        // because every row in a group repeats them.
        val optionalFactsWithDimensions = chunks.groupBy { it.id }.map { (_, rows) ->
            val row = rows.first()
            ExtraModel(
                id = row.id,
                updatedAt = row.updatedAt,
                createdAt = row.createdAt,
                latitude = row.latitude,
                longitude = row.longitude,
                altitude = row.altitude,
                horizontalAccuracy = row.horizontalAccuracy,
                verticalAccuracy = row.verticalAccuracy,
                timestamp = row.timestamp,
                updatedBy = row.updatedBy,
                filename = row.filename,
                url = row.url,
                comment = row.comment,
                status = row.status,
                isSynchronized = row.isSynchronized,
                isDeleted = row.isDeleted,
                remoteFilename = row.remoteFilename,
                resourceId = row.resourceId,
                studyId = row.studyId,
                entryId = row.entryId,
                plotId = row.plotId,
                optionalFactMetaDataId = row.optionalFactMetaDataId,
                isLocal = row.isLocal,
                dimensions = rows.mapNotNull { dimension ->
                    if (dimension.itemOrder != null && dimension.dimensionId != null && dimension.dimensionsMetaDataId != null) {
                        // A dimension is built only when all three columns are non-null. A row
                        // with any of them null still yields its extra, just without that
                        // dimension.
                        EntryDimensionModel(
                            itemOrder = dimension.itemOrder!!,
                            dimensionId = dimension.dimensionId!!,
                            dimensionsMetaDataId = dimension.dimensionsMetaDataId!!,
                        )
                    } else {
                        null
                    }
                },
            )
        }
        return optionalFactsWithDimensions
    }

    /**
     * Duplicate (factId, factDataId) pairs collapse into one entry in the returned set.
     */
    override fun listFactAndBrameTorIds(resourceId: Int): Set<Pair<String, Int>> {
        return queries.getFactAndBrameTorIdOfExtrasInTrial(resourceId).executeAsList().map {
            it.factId to it.factDataId
        }.toSet()
    }

    /**
     * Inserts the extra or replaces it by id, then rewrites its dimension rows so they match
     * extra.dimensions.
     */
    override fun enqueue(extra: ExtraModel) {
        queries.insertOrReplace(
            id = extra.id,
            updatedAt = extra.updatedAt,
            createdAt = extra.createdAt,
            latitude = extra.latitude,
            longitude = extra.longitude,
            altitude = extra.altitude,
            horizontalAccuracy = extra.horizontalAccuracy,
            verticalAccuracy = extra.verticalAccuracy,
            timestamp = extra.timestamp,
            updatedBy = extra.updatedBy,
            filename = extra.filename,
            url = extra.url,
            comment = extra.comment,
            status = extra.status,
            isSynchronized = extra.isSynchronized,
            isDeleted = extra.isDeleted,
            remoteFilename = extra.remoteFilename,
            resourceId = extra.resourceId,
            studyId = extra.studyId,
            entryId = extra.entryId,
            plotId = extra.plotId,
            dataId = extra.optionalFactMetaDataId,
            isLocal = extra.isLocal,
        )

        // Replace any dimensions already stored for this extra.
        dimensionQueries.deleteByExtraId(extra.id)
        extra.dimensions.forEach { dimension ->
            dimensionQueries.insertExtra(
                itemOrder = dimension.itemOrder,
                extraEntityId = extra.id,
                dimensionId = dimension.dimensionId,
                dimensionsMetaDataId = dimension.dimensionsMetaDataId,
            )
        }
    }

    override fun markSyncedForTrial(resourceId: Int) {
        return queries.markSyncedForTrial(resourceId)
    }

    override fun prepareForTrialSync(resourceId: Int) {
        return queries.prepareForTrialSync(resourceId)
    }

    override fun prepareForSync() {
        return queries.prepareForSync()
    }

    /**
     * A null filename is passed on as an empty string. Each file is paired with its row's
     * timestamp.
     */
    override fun listQueueItems(): List<Pair<GenericFileModel, Instant>> {
        return queries.getFilesToDownload().executeAsList().map {
            GenericFileModel(
                filename = it.filename ?: "",
                url = it.url,
            ) to it.timestamp
        }
    }

    /**
     * Rows with a null extraId carry no dimension and are skipped. Any row with extraId set must
     * have the other three dimension columns non-null, or the !! throws NullPointerException.
     */
    override fun listQueueForSync(): List<ExtraModel> {
        val flatResults = queries.getForSync().executeAsList()
        return flatResults.groupBy { it.id }.map { (id, rows) ->
            val row = rows.first()
            ExtraModel(
                id = id,
                updatedAt = row.updatedAt,
                createdAt = row.createdAt,
                latitude = row.latitude,
                longitude = row.longitude,
                altitude = row.altitude,
                horizontalAccuracy = row.horizontalAccuracy,
                verticalAccuracy = row.verticalAccuracy,
                timestamp = row.timestamp,
                updatedBy = row.updatedBy,
                filename = row.filename,
                url = row.url,
                comment = row.comment,
                status = row.status,
                isSynchronized = row.isSynchronized,
                isDeleted = row.isDeleted,
                remoteFilename = row.remoteFilename,
                resourceId = row.resourceId,
                studyId = row.studyId,
                entryId = row.entryId,
                plotId = row.plotId,
                optionalFactMetaDataId = row.optionalFactMetaDataId,
                isLocal = row.isLocal,
                dimensions = rows.filter { it.extraId != null }.map { dimension ->
                    EntryDimensionModel(
                        itemOrder = dimension.itemOrder!!,
                        dimensionId = dimension.dimensionId!!,
                        dimensionsMetaDataId = dimension.dimensionsMetaDataId!!,
                    )
                },
            )
        }
    }

    override fun isQueueEmpty(): Boolean {
        return queries.hasPendingSync().executeAsOne()
    }

    override fun markSynced() {
        return queries.markSynced()
    }

    /**
     * Runs one deleteExtra call per id, in iteration order. An empty collection does nothing.
     */
    override fun removeFromQueue(extraIds: Collection<String>) {
        extraIds.forEach { queries.deleteExtra(it) }
    }

    /**
     * Same folding as listQueueForSync: one model per id, fields from the first row, and
     * dimensions only from rows with a non-null extraId.
     */
    override fun listQueueForTrial(resourceId: Int): List<ExtraModel> {
        val flatResults = queries.getForTrialSync(resourceId).executeAsList()

        return flatResults.groupBy { it.id }.map { (_, rows) ->
            val row = rows.first()
            ExtraModel(
                id = row.id,
                updatedAt = row.updatedAt,
                createdAt = row.createdAt,
                latitude = row.latitude,
                longitude = row.longitude,
                altitude = row.altitude,
                horizontalAccuracy = row.horizontalAccuracy,
                verticalAccuracy = row.verticalAccuracy,
                timestamp = row.timestamp,
                updatedBy = row.updatedBy,
                filename = row.filename,
                url = row.url,
                comment = row.comment,
                status = row.status,
                isSynchronized = row.isSynchronized,
                isDeleted = row.isDeleted,
                remoteFilename = row.remoteFilename,
                resourceId = row.resourceId,
                studyId = row.studyId,
                entryId = row.entryId,
                plotId = row.plotId,
                optionalFactMetaDataId = row.optionalFactMetaDataId,
                isLocal = row.isLocal,
                dimensions = rows.filter { it.extraId != null }.map { dimension ->
                    EntryDimensionModel(
                        itemOrder = dimension.itemOrder!!,
                        dimensionId = dimension.dimensionId!!,
                        dimensionsMetaDataId = dimension.dimensionsMetaDataId!!,
                    )
                },
            )
        }
    }

    override fun listQueueHeads(): List<Pair<String, String>> {
        return queries.getFilesToUpload().executeAsList().map { it.id to it.filename }
    }

    override fun listTrialQueueHeads(resourceId: Int): List<Pair<String, String>> {
        return queries.getTrialFilesToUpload(resourceId).executeAsList().map { it.id to it.filename }
    }

    /**
     * Empty strings are dropped before matching, and count is the size after filtering. For
     * example, ["a", "", "b"] sends dimensions ["a", "b"] with count 2.
     */
    override fun listQueueFiltered(resourceId: Int, dimensionIds: Collection<String>): List<ExtraModel> {
        val filteredDimensions = dimensionIds.filterNot(String::isEmpty)
        return queries.findExactMatches(
            plotId = resourceId,
            count = filteredDimensions.size.toLong(),
            dimensions = filteredDimensions,
        ).executeAsList().groupBy { it.id }.map { (_, rows) ->
            val row = rows.first()
            ExtraModel(
                id = row.id,
                updatedAt = row.updatedAt,
                createdAt = row.createdAt,
                latitude = row.latitude,
                longitude = row.longitude,
                altitude = row.altitude,
                horizontalAccuracy = row.horizontalAccuracy,
                verticalAccuracy = row.verticalAccuracy,
                timestamp = row.timestamp,
                updatedBy = row.updatedBy,
                filename = row.filename,
                url = row.url,
                comment = row.comment,
                status = row.status,
                isSynchronized = row.isSynchronized,
                isDeleted = row.isDeleted,
                remoteFilename = row.remoteFilename,
                resourceId = row.resourceId,
                studyId = row.studyId,
                entryId = row.entryId,
                plotId = row.plotId,
                optionalFactMetaDataId = row.optionalFactMetaDataId,
                isLocal = row.isLocal,
                dimensions = rows.map {
                    // Each returned row is mapped to a dimension with no null checks.
                    EntryDimensionModel(
                        itemOrder = it.itemOrder,
                        dimensionId = it.dimensionId,
                        dimensionsMetaDataId = it.dimensionsMetaDataId,
                    )
                },
            )
        }
    }

    /**
     * Rows come back as one row per joined dimension, so the same id can appear many times, even
     * across chunks when the input repeats an id. The first row seen builds the extra, and the map
     * keeps that first-seen order for the result.
     */
    override fun listQueueByIds(factIds: Collection<String>): List<ExtraModel> {
        val flatResults = if (factIds.isEmpty()) {
            emptyList()
        } else {
            factIds.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
                queries.getFactExtras(chunk).executeAsList()
            }
        }

        val factMap = mutableMapOf<String, ExtraModel>()
        val dimensionsMap = mutableMapOf<String, MutableSet<EntryDimensionModel>>()

        flatResults.forEach { row ->
            if (!factMap.containsKey(row.id)) {
                factMap[row.id] = ExtraModel(
                    id = row.id,
                    updatedAt = row.updatedAt,
                    createdAt = row.createdAt,
                    latitude = row.latitude,
                    longitude = row.longitude,
                    altitude = row.altitude,
                    horizontalAccuracy = row.horizontalAccuracy,
                    verticalAccuracy = row.verticalAccuracy,
                    timestamp = row.timestamp,
                    updatedBy = row.updatedBy,
                    filename = row.filename,
                    url = row.url,
                    comment = row.comment,
                    status = row.status,
                    isSynchronized = row.isSynchronized,
                    isDeleted = row.isDeleted,
                    remoteFilename = row.remoteFilename,
                    resourceId = row.resourceId,
                    studyId = row.studyId,
                    entryId = row.entryId,
                    plotId = row.plotId,
                    optionalFactMetaDataId = row.optionalFactMetaDataId,
                    isLocal = row.isLocal,
                    dimensions = emptyList(), // placeholder replaced below after iterating over all rows
                )
            }

            val dimensionId = row.dimensionId
            // A null dimensionId marks a row with no dimension. The row still creates the extra,
            // but it adds nothing to the set. When dimensionId is present, itemOrder and
            // dimensionsMetaDataId must be too, or the !! throws NullPointerException.
            if (dimensionId != null) {
                val set = dimensionsMap.getOrPut(row.id) { mutableSetOf() }
                set.add(
                    EntryDimensionModel(
                        itemOrder = row.itemOrder!!,
                        dimensionId = dimensionId,
                        dimensionsMetaDataId = row.dimensionsMetaDataId!!,
                    ),
                )
            }
        }

        // Dimensions are deduplicated through the set and then sorted by itemOrder. The sort is
        // stable, so entries with equal itemOrder stay in the order they were added. An extra
        // whose rows all had a null dimensionId ends up with an empty list.
        return factMap.values.map { model ->
            model.copy(dimensions = dimensionsMap[model.id]?.sortedWith(ItemOrderComparator()) ?: emptyList())
        }
    }

    /**
     * With chunks of 500, each query binds at most 500 ids.
     */
    private companion object {
        // Maximum number of ids bound in one query.
        private const val SQL_CHUNK_SIZE = 500
    }
}
