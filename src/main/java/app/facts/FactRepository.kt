/*
 * Stores extra-log records through ExtraLogQueries and reads them back under the AckHolder
 * contract. Writes insert plain log rows. Reads return joined rows, which are folded into one
 * ExtraLogModel per log id, with the dimension rows gathered into the model's dimensions list.
 * Sync state changes only through the queries: refresh and close mark the whole table, selectAt
 * and removeAt mark one entry, and isAcked and matches check for pending rows. The class keeps no
 * state besides the queries object, so each call goes straight to the database.
 */
package app.facts

import app.inappmessaging.storage.AckHolder
import app.models.EntryDimensionModel
import app.models.ExtraLogModel
import app.models.ExtraModel
import app.models.LogEntry
import app.sync.model.GetForSync
import kotlinx.datetime.Instant
import app.trial3.ExtraLogQueries

class FactRepository(
    private val queries: ExtraLogQueries
) : AckHolder {

    // Nothing is cached in front of the ExtraLog table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    /**
     * Marks every log row as synced in one statement; close does the reverse with
     * markAllPreparing.
     */
    override fun refresh() {
        queries.markAllSynced()
    }

    override fun addAll(items: Collection<*>) {
        // Every item must be an ExtraLogModel, otherwise the cast throws ClassCastException before
        // the transaction opens and nothing is inserted.
        val values = items.map { it as ExtraLogModel }
        // All inserts share one transaction, so a failing insert rolls back the earlier ones from
        // the same call; only the log part of each model is written, not its extra data.
        queries.transaction {
            values.forEach { model ->
                queries.insertLog(
                    id = model.log.id,
                    version = model.log.version,
                    state = model.log.state,
                    sourceId = model.log.sourceId,
                )
            }
        }
    }

    /**
     * Returns the single boolean row from hasPendingSync; executeAsOne throws if the query yields
     * no row.
     */
    override fun isAcked(): Boolean {
        return queries.hasPendingSync().executeAsOne()
    }

    /**
     * Same kind of check as isAcked, narrowed by value, which goes unchanged to
     * hasPendingSyncBeforeDate; the comparison itself happens in the query.
     */
    override fun matches(value: Instant): Boolean {
        return queries.hasPendingSyncBeforeDate(value).executeAsOne()
    }

    /**
     * Each log comes back as one model, however many dimension rows it has, because toModels folds
     * the rows.
     */
    override fun snapshot(): List<ExtraLogModel> = toModels(queries.getForSync().executeAsList())

    /**
     * selectAll yields rows of the same GetForSync shape, which is why it can share toModels with
     * snapshot.
     */
    override fun getAll(): List<ExtraLogModel> = toModels(queries.selectAll().executeAsList())

    /**
     * Removes the rows through deleteAll, whereas refresh and close only change their sync state.
     */
    override fun clear() {
        queries.deleteAll()
    }

    /**
     * Example: the rows (id 7, dimensionId 3), (id 7, dimensionId 5) and (id 9, dimensionId null)
     * become two models: log 7 with two dimensions in row order, and log 9 with none. Logs keep
     * the order in which they first appear, because groupBy builds a LinkedHashMap.
     */
    private fun toModels(result: List<GetForSync>): List<ExtraLogModel> {
        // Group rows by log id; the first row of each group supplies the log and extra fields
        val grouped = result.groupBy { it.id }
        return grouped.map { (id, values) ->
            ExtraLogModel(
                log = LogEntry(
                    id = id,
                    sourceId = values.first().sourceId,
                    version = values.first().version,
                    state = values.first().state
                ),
                data = ExtraModel(
                    id = values.first().sourceId,
                    timestamp = values.first().timestamp,
                    createdTimestamp = values.first().createdTimestamp,
                    latitude = values.first().latitude,
                    longitude = values.first().longitude,
                    altitude = values.first().altitude,
                    horizontalAccuracy = values.first().horizontalAccuracy,
                    verticalAccuracy = values.first().verticalAccuracy,
                    locationValidUntil = values.first().locationValidUntil,
                    updatedAttributes = values.first().updatedAttributes?.map { it as String },
                    filename = values.first().filename,
                    url = values.first().url,
                    comment = values.first().comment,
                    state = values.first().state,
                    isCreatedLocally = values.first().isCreatedLocally,
                    isDeleted = values.first().isDeleted,
                    isUploaded = values.first().isUploaded,
                    historyId = values.first().historyId,
                    referenceDimensionId = null,
                    visitId = values.first().visitId,
                    datasetId = values.first().datasetId,
                    brameTorId = values.first().brameTorId,
                    factId = values.first().factId,
                    dimensions = values.filter { it.dimensionId != null }.map {
                        // A row that has a dimensionId must also carry order and dimensionMetaId;
                        // if either is null, !! throws and the whole read fails.
                        EntryDimensionModel(
                            order = it.order!!,
                            dimensionMetaId = it.dimensionMetaId!!,
                            dimensionId = it.dimensionId!!
                        )
                    }
                )
            )
        }
    }

    /**
     * Repeats the toModels folding over getForTrialSync rows, with limit passed to the query
     * unchanged; any change to the mapping has to be made both here and in toModels.
     */
    override fun getPage(
        limit: Int
    ): List<ExtraLogModel> {
        val result = queries.getForTrialSync(limit).executeAsList()
        // Group rows by log id; the first row of each group supplies the log and extra fields
        val grouped = result.groupBy { it.id }
        return grouped.map { (id, values) ->
            ExtraLogModel(
                log = LogEntry(
                    id = id,
                    sourceId = values.first().sourceId,
                    version = values.first().version,
                    state = values.first().state
                ),
                data = ExtraModel(
                    id = values.first().sourceId,
                    timestamp = values.first().timestamp,
                    createdTimestamp = values.first().createdTimestamp,
                    latitude = values.first().latitude,
                    longitude = values.first().longitude,
                    altitude = values.first().altitude,
                    horizontalAccuracy = values.first().horizontalAccuracy,
                    verticalAccuracy = values.first().verticalAccuracy,
                    locationValidUntil = values.first().locationValidUntil,
                    updatedAttributes = values.first().updatedAttributes?.map { it as String },
                    filename = values.first().filename,
                    url = values.first().url,
                    comment = values.first().comment,
                    state = values.first().state,
                    isCreatedLocally = values.first().isCreatedLocally,
                    isDeleted = values.first().isDeleted,
                    isUploaded = values.first().isUploaded,
                    historyId = values.first().historyId,
                    referenceDimensionId = null,
                    visitId = values.first().visitId,
                    datasetId = values.first().datasetId,
                    brameTorId = values.first().brameTorId,
                    factId = values.first().factId,
                    dimensions = values.filter { it.dimensionId != null }.map {
                        EntryDimensionModel(
                            order = it.order!!,
                            dimensionMetaId = it.dimensionMetaId!!,
                            dimensionId = it.dimensionId!!
                        )
                    }
                )
            )
        }
    }

    /**
     * Deletes nothing; it only passes at to markTrialPreparing, the preparing counterpart of
     * selectAt's markTrialSynced.
     */
    override fun removeAt(at: Int) {
        queries.markTrialPreparing(at)
    }

    override fun close() {
        queries.markAllPreparing()
    }

    /**
     * Passes at to markTrialSynced; no row is read or returned.
     */
    override fun selectAt(at: Int) {
        queries.markTrialSynced(at)
    }

    override fun resolveSource(sourceId: String): ExtraLogModel? {
        // Null when no log exists for sourceId; executeAsOneOrNull throws if more than one row
        // comes back. The result always has empty dimensions and a null referenceDimensionId.
        return queries.getLatestLogForExtra(sourceId).executeAsOneOrNull()?.let {
            // updatedAttributes is used as the query returns it, without the per-element String
            // cast that the grouped paths apply.
            ExtraLogModel(
                log = LogEntry(
                    id = it.id,
                    sourceId = it.sourceId,
                    version = it.version,
                    state = it.state
                ),
                data = ExtraModel(
                    id = it.sourceId,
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
                    referenceDimensionId = null,
                    visitId = it.visitId,
                    datasetId = it.datasetId,
                    brameTorId = it.brameTorId,
                    factId = it.factId,
                    dimensions = emptyList()
                )
            )
        }
    }

}
