/*
 * Stores fact logs and their measurement rows through two query objects, behind the ProgressDao
 * interface. saveProgress writes a new draft version of a fact's latest log and copies that log's
 * measurements into it. addAll upserts whole logs and rewrites their measurement rows inside one
 * transaction. getPage, snapshot and getAll read joined rows, one per measurement, and fold each
 * log id into one FactLogModel; resolveSource reads only the latest log, without measurements. The
 * other overrides answer or set sync flags through single queries, so all shared state lives in
 * the database.
 */
package app.facts

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import app.models.FactLogModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.LogEntry
import app.sync.model2.GetForSync
import app.inappmessaging.storage.ProgressDao
import app.trial3.FactLogMeasurementQueries
import app.trial3.FactLogQueries

internal class FactRepository2(
    private val queries: FactLogQueries,
    private val measurementQueries: FactLogMeasurementQueries
) : ProgressDao {

    // Nothing is cached in front of the FactLog table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    /**
     * Appends the next version of a fact's log as a draft and then fills it from the previous
     * version: for a latest log at version 3 the draft gets version 4, and the latest log's id is
     * passed as the draft's last argument.
     */
    override fun saveProgress(
        factId: String,
        factLogId: String,
        historyId: String,
        index: Int,
        measurementId: Int,
        value: String
    ) {
        // A fact with no log yet gets no draft and no measurement rows; the call returns without
        // writing anything.
        val latest = queries.getLatestLogForFact(factId).executeAsOneOrNull() ?: return
        // For measurementId 7 the draft's source list is the single entry "mes_7".
        val source = "mes_" + measurementId
        queries.insertDraft(
            factLogId,
            latest.version + 1,
            factId,
            Clock.System.now(),
            listOf(source),
            historyId,
            latest.id
        )
        // Runs after the draft insert, so the copied rows are written under a log id that already
        // exists; the caller's measurementId and value are passed along with both log ids.
        measurementQueries.copyToNewFactLog(
            newFactLogId = factLogId,
            previousFactLogId = latest.id,
            brameTorId = measurementId,
            value = value
        )
    }

    /**
     * Returns the one boolean row that hasPendingSyncBeforeDate yields for date; executeAsOne
     * throws if the query yields no row or more than one.
     */
    override fun matches(date: Instant): Boolean =
        queries.hasPendingSyncBeforeDate(date).executeAsOne()

    /**
     * Same single-boolean read as matches, without a date bound.
     */
    override fun isComplete(): Boolean =
        queries.hasPendingSync().executeAsOne()

    /**
     * Passes maxCount to getForTrialSync and folds the rows the same way toLogs does. An empty
     * result gives an empty list, and logs come back in the order their ids first appear in the
     * rows, because associateBy and groupBy keep insertion order.
     */
    override fun getPage(maxCount: Int): List<FactLogModel> {
        val rows = queries.getForTrialSync(maxCount).executeAsList()
        // A fact spans one row per measurement; the first row of each fact is used.
        val logsMap = rows
            .distinctBy { it.id }
            .associateBy { it.id }
            .mapValues { (_, row) ->
                FactLogModel(
                    log = LogEntry(
                        id = row.id,
                        sourceId = row.sourceId,
                        version = row.version,
                        state = row.state
                    ),
                    data = FactModel(
                        id = row.sourceId,
                        timestamp = row.timestamp,
                        createdTimestamp = row.createdTimestamp,
                        latitude = row.latitude,
                        longitude = row.longitude,
                        altitude = row.altitude,
                        horizontalAccuracy = row.horizontalAccuracy,
                        verticalAccuracy = row.verticalAccuracy,
                        locationValidUntil = row.locationValidUntil,
                        updatedAttributes = row.updatedAttributes?.map { it as String },
                        state = row.state,
                        isDeleted = row.isDeleted,
                        isInvalid = false,
                        isOptional = false,

                        historyId = row.historyId,
                        dimensions = emptyList(),
                        measurements = emptyList(),
                        referenceDimensionId = null,
                        visitId = row.visitId,
                        treatmentId = null,

                        datasetId = row.datasetId
                    )
                )
            }
        // Each row is one BrameTor of the log's dataset; its order becomes the measurement order.
        val measurementsMap = rows
            .groupBy({ it.id }, {
                // A row with a null value_ yields a measurement with a null value; any other value
                // is wrapped with its type and unit and flagged as already uploaded.
                FactMeasurementModel(
                    url = it.url,
                    brameTorId = it.id_,
                    order = it.order_,
                    value = it.value_?.let { value ->
                        FactMeasurementValue.create(
                            type = it.type_,
                            value = value,
                            isUploaded = true, valueUnitId = it.unitId
                        )
                    }
                )
            })
            // The first measurement of each order is kept.
            .mapValues {
                // For orders 2, 1, 2 the log keeps two measurements, order 2 from the first row
                // and then order 1, listed in that order.
                it.value
                    .distinctBy { measurement -> measurement.order }
                    .associateBy { measurement -> measurement.order }
            }
        // Each log's empty measurement list is swapped for its grouped values through copies, so
        // the models built above are not changed.
        return logsMap.values.map { log ->
            log.copy(
                data = log.data.copy(
                    measurements = (measurementsMap[log.log.id]?.values?.toList()
                        ?: listOf())
                )
            )
        }
    }

    /**
     * Rows come from getForSync, so that query decides which logs appear.
     */
    override fun snapshot(): List<FactLogModel> = toLogs(queries.getForSync().executeAsList())

    /**
     * Same mapping as snapshot, over every log whatever its state.
     */
    override fun getAll(): List<FactLogModel> = toLogs(queries.getAll().executeAsList())

    /**
     * Measurement rows go before their logs.
     */
    override fun clear() {
        measurementQueries.deleteAll()
        queries.deleteAll()
    }

    /**
     * Folds joined rows into one FactLogModel per distinct log id. Fields the rows do not carry
     * get fixed values: no dimensions, no reference dimension or treatment, and isInvalid and
     * isOptional false. Each updatedAttributes element is cast to String, so a non-String element
     * throws ClassCastException.
     */
    private fun toLogs(rows: List<GetForSync>): List<FactLogModel> {
        // A fact spans one row per measurement; the first row of each fact is used.
        val logsMap = rows
            .distinctBy { it.id }
            .associateBy { it.id }
            .mapValues { (_, row) ->
                FactLogModel(
                    log = LogEntry(
                        id = row.id,
                        sourceId = row.sourceId,
                        version = row.version,
                        state = row.state
                    ),
                    data = FactModel(
                        id = row.sourceId,
                        timestamp = row.timestamp,
                        createdTimestamp = row.createdTimestamp,
                        latitude = row.latitude,
                        longitude = row.longitude,
                        altitude = row.altitude,
                        horizontalAccuracy = row.horizontalAccuracy,
                        verticalAccuracy = row.verticalAccuracy,
                        locationValidUntil = row.locationValidUntil,
                        updatedAttributes = row.updatedAttributes?.map { it as String },
                        state = row.state,
                        isDeleted = row.isDeleted,
                        isInvalid = false,
                        isOptional = false,

                        historyId = row.historyId,
                        dimensions = emptyList(),
                        measurements = emptyList(),
                        referenceDimensionId = null,
                        visitId = row.visitId,
                        treatmentId = null,

                        datasetId = row.datasetId
                    )
                )
            }
        // Groups every row under its log id, not only the first row, and turns each row into a
        // measurement.
        val measurementsMap = rows
            .groupBy({ it.id }, {
                FactMeasurementModel(
                    url = it.url,
                    brameTorId = it.id_,
                    order = it.order_,
                    value = it.value_?.let { value ->
                        FactMeasurementValue.create(
                            type = it.type_,
                            value = value,
                            isUploaded = true, valueUnitId = it.unitId
                        )
                    }
                )
            })
            // The first measurement of each order is kept.
            .mapValues {
                it.value
                    .distinctBy { measurement -> measurement.order }
                    .associateBy { measurement -> measurement.order }
            }
        // Attaches each log's measurements; logs and their measurement lists keep the order in
        // which they first appear.
        return logsMap.values.map { log ->
            log.copy(
                data = log.data.copy(
                    measurements = (measurementsMap[log.log.id]?.values?.toList()
                        ?: listOf())
                )
            )
        }
    }

    /**
     * Only runs markSynced; no in-memory state is touched.
     */
    override fun refresh() {
        queries.markSynced()
    }

    /**
     * Within one transaction, each fact's log row is upserted by id, version, state and source id,
     * and its measurement rows are rewritten from fact.data.measurements. An exception inside the
     * block rolls back the whole batch, so either all given facts are stored or none are.
     */
    override fun addAll(values: Collection<*>) {
        // Unchecked cast: an element that is not a FactLogModel fails with ClassCastException only
        // when forEach reaches it, which then rolls back the transaction.
        values as Collection<FactLogModel>
        queries.transaction {
            values.forEach { fact ->
                queries.upsertFromFact(
                    fact.log.id,
                    fact.log.version,
                    fact.log.state,
                    fact.log.sourceId
                )
                // Old measurement rows are removed first, so rows that the new fact no longer has
                // do not remain from an earlier write.
                measurementQueries.deleteByFactLogId(fact.log.id)

                // Measurements with a null value are not stored, so reading this log back omits
                // them.
                fact.data.measurements.forEach { measurement ->
                    measurement.value?.let {
                        measurementQueries.insertOrReplace(
                            type = it.type,
                            order = measurement.order,
                            value = it.value,
                            url = measurement.url,
                            factLogId = fact.log.id,
                            brameTorId = measurement.brameTorId,
                            unitId = it.valueUnitId
                        )
                    }
                }
            }
        }
    }

    /**
     * Hands index straight to markTrialPendingForSync; nothing else changes.
     */
    override fun removeAt(index: Int) {
        queries.markTrialPendingForSync(index)
    }

    /**
     * Sets the flag through markPendingForSync with no trial index, unlike removeAt and selectAt.
     */
    override fun close() {
        queries.markPendingForSync()
    }

    /**
     * Counterpart of removeAt: passes index to markTrialSynced.
     */
    override fun selectAt(index: Int) {
        queries.markTrialSynced(index)
    }

    /**
     * Builds a model from the latest log row for sourceId with an empty measurement list, unlike
     * toLogs, which attaches measurements; updatedAttributes is passed through without a cast.
     */
    override fun resolveSource(sourceId: String): FactLogModel? {
        // Returns null when the fact has no log.
        val fact = queries.getLatestLogForFact(sourceId).executeAsOneOrNull() ?: return null
        return FactLogModel(
            log = LogEntry(
                id = fact.id,
                sourceId = fact.sourceId,
                version = fact.version,
                state = fact.state
            ),
            data = FactModel(
                id = fact.sourceId,
                timestamp = fact.timestamp,
                createdTimestamp = fact.createdTimestamp,
                latitude = fact.latitude,
                longitude = fact.longitude,
                altitude = fact.altitude,
                horizontalAccuracy = fact.horizontalAccuracy,
                verticalAccuracy = fact.verticalAccuracy,
                locationValidUntil = fact.locationValidUntil,
                updatedAttributes = fact.updatedAttributes,
                state = fact.state,
                isDeleted = fact.isDeleted,
                isInvalid = false,
                isOptional = false,

                historyId = fact.historyId,
                dimensions = emptyList(),
                measurements = emptyList(),
                referenceDimensionId = null,
                visitId = fact.visitId,
                treatmentId = null,

                datasetId = fact.datasetId
            )
        )
    }
}
