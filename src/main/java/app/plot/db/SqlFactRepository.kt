package app.plot.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.chart.DatasetWithDetails
import app.core.BooleanUtils
import app.models.DatasetDimensionMetaModel
import app.models.EntryDimensionModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.SyncState
import app.plot.filter.OverviewFilterModel
import app.repository2.ItemRepository
import app.facts.GetInvalidFactResult
import app.facts.GetOptionalFactResult
import app.callback.UploadFileType
import app.download.GenericFileModel
import app.di.getAppJson
import app.models.MultiPictureMeasurementValueItem
import app.models.SinglePictureMeasurementValueItem
import app.sync5.SyncDataRequestLocationAPIModel
import kotlinx.serialization.decodeFromString
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import app.measurement.MeasurementKey
import app.measurement.MeasurementValue
import app.models.MeasurementType2
import java.util.UUID

/**
 * The fact table's filtered and multi-row queries, in the same way PlotRepository serves the plot
 * table: dimension values sit in dim_<order>, measurement values in mes_<order> with their unit,
 * file url and upload flag in mes_unit_<order>, mes_file_url_<order> and mes_uploaded_<order>.
 */
class SqlFactRepository(
    private val driver: SqlDriver,
) : ItemRepository {

    private val transacter = object : TransacterImpl(driver) {}

    private val tableName = "Fact"

    private val dimensionColumns = (0 until MAX_DIMENSIONS).joinToString(", ") { "dim_$it" }
    private val measurementColumns = listOf("mes_", "mes_unit_", "mes_file_url_", "mes_uploaded_")
        .joinToString(", ") { prefix -> (0 until MAX_MEASUREMENTS).joinToString(", ") { "$prefix$it" } }

    /**
     * 0–14 are the fixed columns, then the dim columns from DIM_START, the four measurement blocks
     * from MES_START, and the last four columns from TAIL_START.
     */
    private val factColumns = """
        id,
        timestamp,
        createdTimestamp,
        latitude,
        longitude,
        altitude,
        horizontalAccuracy,
        verticalAccuracy,
        locationValidUntil,
        updatedAttributes,
        state,
        isDeleted,
        isInvalid,
        isOptional,
        historyId,
        $dimensionColumns,
        $measurementColumns,
        referenceDimensionId,
        visitId,
        treatmentId,
        datasetId
    """.trimIndent()

    /**
     * Writes each fact with INSERT OR REPLACE, one statement per fact, in one transaction.
     */
    override fun saveItems(collection: Collection<*>) {
        val facts = collection.map { it as FactModel }
        val placeholders = (0 until COLUMN_COUNT).joinToString(", ") { "?" }
        val insertQuery = """
            INSERT OR REPLACE INTO $tableName (
                $factColumns
            ) VALUES (
                $placeholders
            )
        """.trimIndent()
        transacter.transaction {
            facts.forEach { fact ->
                val dimensionValues = fact.dimensions.associate { it.order to it.dimensionId }
                val measurements = fact.measurements.associateBy { it.order }
                driver.execute(
                    identifier = null,
                    sql = insertQuery,
                    parameters = COLUMN_COUNT,
                    binders = {
                        bindString(0, fact.id)
                        bindString(1, fact.timestamp.toString())
                        bindString(2, fact.createdTimestamp.toString())
                        bindDouble(3, fact.latitude)
                        bindDouble(4, fact.longitude)
                        bindDouble(5, fact.altitude)
                        bindDouble(6, fact.horizontalAccuracy)
                        bindDouble(7, fact.verticalAccuracy)
                        bindString(8, fact.locationValidUntil?.toString())
                        bindString(9, fact.updatedAttributes?.joinToString(","))
                        bindString(10, fact.state.apiValue)
                        bindLong(11, BooleanUtils.toLong(fact.isDeleted))
                        bindLong(12, BooleanUtils.toLong(fact.isInvalid))
                        bindLong(13, BooleanUtils.toLong(fact.isOptional))
                        bindString(14, fact.historyId)
                        for (i in 0 until MAX_DIMENSIONS) {
                            bindString(DIM_START + i, dimensionValues[i])
                        }
                        for (i in 0 until MAX_MEASUREMENTS) {
                            val measurement = measurements[i]
                            val value = measurement?.value
                            bindString(MES_START + i, value?.value)
                            bindLong(MES_START + MAX_MEASUREMENTS + i, value?.valueUnitId?.toLong())
                            bindString(MES_START + 2 * MAX_MEASUREMENTS + i, measurement?.url)
                            bindLong(
                                MES_START + 3 * MAX_MEASUREMENTS + i,
                                value?.let { BooleanUtils.toLong(isUploaded(it)) },
                            )
                        }
                        bindString(TAIL_START, fact.referenceDimensionId)
                        bindString(TAIL_START + 1, fact.visitId)
                        bindString(TAIL_START + 2, fact.treatmentId)
                        bindLong(TAIL_START + 3, fact.datasetId.toLong())
                    },
                )
            }
        }
        driver.notifyListeners(tableName)
    }

    /**
     * The non-deleted facts among the given ids, read with the dataset's dimension and
     * measurement metas. Dimensions in nonPlotDimensionMetas stay unread.
     */
    override fun mergeItems(
        collection: Collection<*>,
        collect: DatasetWithDetails,
        collection2: Collection<*>,
    ): List<FactModel> {
        val ids = collection.map { it as String }
        if (ids.isEmpty()) return emptyList()
        val skippedDimensionMetaIds = collection2.mapNotNull { (it as? app.models.DimensionMetaModel)?.id }.toSet()
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT $factColumns FROM $tableName
            WHERE $tableName.isDeleted = 0
            AND $tableName.id IN (${ids.joinToString(", ") { "?" }})
        """.trimIndent(),
            parameters = ids.size,
            binders = {
                ids.forEachIndexed { index, id -> bindString(index, id) }
            },
            mapper = { cursor -> QueryResult.Value(readFactsFromCursor(cursor, collect, skippedDimensionMetaIds)) },
        ).value
    }

    /**
     * The dataset's non-deleted facts whose dim_<order> columns hold the given dimension ids and,
     * when referenceDimensionId is given, that reference dimension; the fact with id factId is
     * always part of the result.
     */
    override fun findItems(
        items: DatasetWithDetails,
        map: Map<*, *>,
        path: String?,
        date: String?,
    ): List<FactModel> {
        val referenceDimensionId = path
        val factId = date
        val dimensionFilters = map.entries
            .filter { it.value != null }
            .map { (it.key as Int) to (it.value as String) }
            .sortedBy { it.first }
        val clauses = buildList {
            add("$tableName.datasetId = ?")
            dimensionFilters.forEach { (order, _) -> add("$tableName.dim_$order = ?") }
            if (referenceDimensionId != null) add("$tableName.referenceDimensionId = ?")
        }.joinToString(" AND ")
        val where = if (factId != null) "(($clauses) OR $tableName.id = ?)" else "($clauses)"
        val parameters = 1 + dimensionFilters.size + (if (referenceDimensionId != null) 1 else 0) +
            (if (factId != null) 1 else 0)
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT $factColumns FROM $tableName
            WHERE $tableName.isDeleted = 0
            AND $where
            ORDER BY $tableName.createdTimestamp
        """.trimIndent(),
            parameters = parameters,
            binders = {
                var index = 0
                bindLong(index++, items.dataset.id.toLong())
                dimensionFilters.forEach { (_, dimensionId) -> bindString(index++, dimensionId) }
                if (referenceDimensionId != null) bindString(index++, referenceDimensionId)
                if (factId != null) bindString(index, factId)
            },
            mapper = { cursor -> QueryResult.Value(readFactsFromCursor(cursor, items, emptySet())) },
        ).value
    }

    /**
     * Counts the dataset's non-deleted facts per value of meta's dim column, among the facts whose
     * dim columns hold the given values (keyed by order; null values add no filter). Keys of
     * map2 (the plot's orders per fact order) that are not in map are the fact columns that must
     * hold a value.
     */
    override fun resolveItem(
        items: DatasetWithDetails,
        meta: DatasetDimensionMetaModel,
        map: Map<*, *>,
        map2: Map<*, *>,
    ): Map<String, Int> {
        val groupColumn = "dim_${meta.order}"
        val dimensionFilters = map.entries
            .filter { it.value != null }
            .map { (it.key as Int) to (it.value as String) }
            .sortedBy { it.first }
        val filtering = dimensionFilters.joinToString("") { (order, _) -> " AND dim_$order = ?" } +
            map2.keys.filter { it !in map.keys }.joinToString("") { " AND dim_${it as Int} IS NOT NULL" }
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT $groupColumn, COUNT(*) FROM $tableName
            WHERE $tableName.datasetId = ? AND isDeleted = 0$filtering
            GROUP BY $groupColumn
        """.trimIndent(),
            parameters = 1 + dimensionFilters.size,
            binders = {
                bindLong(0, items.dataset.id.toLong())
                dimensionFilters.forEachIndexed { index, (_, value) -> bindString(index + 1, value) }
            },
            mapper = { cursor ->
                val result = mutableMapOf<String, Int>()
                while (cursor.next().value == true) {
                    result[cursor.getString(0) ?: ""] = cursor.getLong(1)?.toInt() ?: 0
                }
                QueryResult.Value(result.toMap())
            },
        ).value
    }

    /**
     * Reads rows selected with factColumns. Dimension meta ids come from the dataset's mappings
     * by order, measurement types from its measurement metas by order.
     */
    private fun readFactsFromCursor(
        cursor: SqlCursor,
        dataset: DatasetWithDetails,
        skippedDimensionMetaIds: Set<Int>,
    ): List<FactModel> {
        val dimensionMetas = dataset.datasetDimensionMetaToDimensionMetas
            .filter { it.second.id !in skippedDimensionMetaIds }
            .associate { it.first.order to it.first.dimensionMetaId }
        val measurementMetas = dataset.measurementMetas.associateBy { it.order }
        val facts = mutableListOf<FactModel>()
        while (cursor.next().value == true) {
            val dimensions = dimensionMetas.keys.sorted().mapNotNull { order ->
                cursor.getString(DIM_START + order)?.let { EntryDimensionModel(order, dimensionMetas[order]!!, it) }
            }
            val measurements = measurementMetas.keys.sorted().map { order ->
                val brameTor = measurementMetas[order]!!
                val value = cursor.getString(MES_START + order)?.let {
                    FactMeasurementValue.create(
                        brameTor.type,
                        it,
                        cursor.getLong(MES_START + 3 * MAX_MEASUREMENTS + order) == 1L,
                        cursor.getLong(MES_START + MAX_MEASUREMENTS + order)?.toInt(),
                    )
                }
                FactMeasurementModel(cursor.getString(MES_START + 2 * MAX_MEASUREMENTS + order), brameTor.id, order, value)
            }
            facts.add(
                FactModel(
                    id = cursor.getString(0)!!,
                    timestamp = Instant.parse(cursor.getString(1)!!),
                    createdTimestamp = Instant.parse(cursor.getString(2)!!),
                    latitude = cursor.getDouble(3),
                    longitude = cursor.getDouble(4),
                    altitude = cursor.getDouble(5),
                    horizontalAccuracy = cursor.getDouble(6),
                    verticalAccuracy = cursor.getDouble(7),
                    locationValidUntil = cursor.getString(8)?.let { Instant.parse(it) },
                    updatedAttributes = cursor.getString(9)?.let { if (it.isEmpty()) emptyList() else it.split(",") },
                    state = SyncState.fromApiValue(cursor.getString(10)!!)!!,
                    isDeleted = cursor.getLong(11) == 1L,
                    isInvalid = cursor.getLong(12) == 1L,
                    isOptional = cursor.getLong(13) == 1L,
                    historyId = cursor.getString(14)!!,
                    dimensions = dimensions,
                    measurements = measurements,
                    referenceDimensionId = cursor.getString(TAIL_START),
                    visitId = cursor.getString(TAIL_START + 1),
                    treatmentId = cursor.getString(TAIL_START + 2),
                    datasetId = cursor.getLong(TAIL_START + 3)!!.toInt(),
                )
            )
        }
        return facts.toList()
    }

    /**
     * File-backed values carry their upload flag; every other value counts as uploaded.
     */
    private fun isUploaded(value: FactMeasurementValue): Boolean = value.isComplete

    /**
     * The files the stored facts hold (for the file download's keep list): each file value with
     * its URL. i is the highest measurement order in use.
     */
    override fun getItemsByPage(i: Int): List<GenericFileModel> = factFiles(i).map { it.first }

    /**
     * The same files with their fact's time, which the file download orders them by.
     */
    override fun getItem(item: Int): List<Pair<GenericFileModel, Instant>> = factFiles(item)

    private fun factFiles(maxOrder: Int): List<Pair<GenericFileModel, Instant>> {
        val orders = 0..minOf(maxOrder, MAX_MEASUREMENTS - 1)
        return driver.executeQuery(
            identifier = null,
            sql = "SELECT timestamp, ${orders.joinToString(", ") { "mes_$it, mes_file_url_$it" }} FROM $tableName " +
                "WHERE isDeleted = 0 AND (${orders.joinToString(" OR ") { "mes_file_url_$it IS NOT NULL" }})",
            parameters = 0,
            mapper = { cursor ->
                val files = mutableListOf<Pair<GenericFileModel, Instant>>()
                while (cursor.next().value == true) {
                    val timestamp = Instant.parse(cursor.getString(0)!!)
                    orders.forEachIndexed { index, _ ->
                        val value = cursor.getString(1 + 2 * index)
                        val url = cursor.getString(2 + 2 * index)
                        if (value != null && url != null) files += GenericFileModel(fileName(value), url) to timestamp
                    }
                }
                QueryResult.Value(files.toList())
            },
        ).value
    }

    /** A file value's name: the value itself, or the name of the picture a picture value holds. */
    private fun fileName(value: String): String =
        if (value.startsWith("{")) getAppJson().decodeFromString<SinglePictureMeasurementValueItem>(value).name else value
    /**
     * The files of the trial's facts that still wait for their upload (mes_uploaded_<order> 0),
     * for the sync's file upload: a file name as the value, or the picture (one JSON object) or
     * the pictures not uploaded yet (a JSON array) of a picture value. j is the highest
     * measurement order in use.
     */
    override fun getItemsRange(i: Int, j: Int): List<FactFileForSync> = filesToUpload(i, j)

    /**
     * The same files for every trial (the file upload's list of all waiting files,
     * FileInfoCollector). item is the highest measurement order in use.
     */
    override fun getChildItems(item: Int): List<FactFileForSync> = filesToUpload(null, item)

    /** The waiting files of the trial's facts, or of every fact when trialId is null. */
    private fun filesToUpload(trialId: Int?, maxOrder: Int): List<FactFileForSync> {
        val orders = 0..minOf(maxOrder, MAX_MEASUREMENTS - 1)
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT id, ${orders.joinToString(", ") { "mes_$it, mes_uploaded_$it" }} FROM $tableName
            WHERE ${if (trialId != null) "datasetId IN (SELECT id FROM Dataset WHERE trialId = ?) AND" else ""}
            (${orders.joinToString(" OR ") { "(mes_$it IS NOT NULL AND mes_uploaded_$it = 0)" }})
        """.trimIndent(),
            parameters = if (trialId != null) 1 else 0,
            binders = { if (trialId != null) bindLong(0, trialId.toLong()) },
            mapper = { cursor ->
                val files = mutableListOf<FactFileForSync>()
                while (cursor.next().value == true) {
                    val factId = cursor.getString(0)!!
                    orders.forEachIndexed { index, order ->
                        val value = cursor.getString(1 + 2 * index)
                        if (value != null && cursor.getLong(2 + 2 * index) == 0L) {
                            files += filesOf(factId, order, value)
                        }
                    }
                }
                QueryResult.Value(files.toList())
            },
        ).value
    }

    private fun filesOf(factId: String, order: Int, value: String): List<FactFileForSync> = when {
        value.startsWith("[") -> getAppJson().decodeFromString<List<MultiPictureMeasurementValueItem>>(value)
            .filter { it.url == null }
            .map { FactFileForSync(factId, it.name, UploadFileType.MeasurementMultipleFiles(order, it.id)) }
        value.startsWith("{") -> listOf(
            FactFileForSync(factId, getAppJson().decodeFromString<SinglePictureMeasurementValueItem>(value).name, UploadFileType.MeasurementSingleFile(order))
        )
        else -> listOf(FactFileForSync(factId, value, UploadFileType.MeasurementSingleFile(order)))
    }

    /**
     * The trial's facts the sync's mark step set to preparing_for_sync, for the trial's sync
     * request: dimensions by dimension meta id (the dataset's dimension metas give each dim column
     * its meta), every measurement slot by its order.
     */
    override fun getItemCount(item: Int): List<FactForSyncModel> = factsForSync(item)

    /**
     * The same for every trial (the v1 request, which sends the preparing facts of all trials at
     * once), as the plot store's getAllSessions serves the plots.
     */
    override fun getAllItems(): List<FactForSyncModel> = factsForSync(null)

    /** The preparing facts of the trial, or of every trial when trialId is null. */
    private fun factsForSync(trialId: Int?): List<FactForSyncModel> {
        val inTrial = if (trialId != null) "datasetId IN (SELECT id FROM Dataset WHERE trialId = ?)" else "1 = 1"
        val metaIds = driver.executeQuery(
            identifier = null,
            sql = "SELECT datasetId, internalOrder, dimensionMetaId FROM DatasetDimensionMeta WHERE $inTrial",
            parameters = if (trialId != null) 1 else 0,
            binders = { if (trialId != null) bindLong(0, trialId.toLong()) },
            mapper = { cursor ->
                val result = mutableMapOf<Int, MutableMap<Int, Int>>()
                while (cursor.next().value == true) {
                    result.getOrPut(cursor.getLong(0)!!.toInt()) { mutableMapOf() }[cursor.getLong(1)!!.toInt()] = cursor.getLong(2)!!.toInt()
                }
                QueryResult.Value(result)
            },
        ).value
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT $factColumns FROM $tableName
            WHERE state = ? AND $inTrial
        """.trimIndent(),
            parameters = if (trialId != null) 2 else 1,
            binders = {
                bindString(0, SyncState.PREPARING_FOR_SYNC.apiValue)
                if (trialId != null) bindLong(1, trialId.toLong())
            },
            mapper = { cursor ->
                val facts = mutableListOf<FactForSyncModel>()
                while (cursor.next().value == true) {
                    val datasetId = cursor.getLong(TAIL_START + 3)!!.toInt()
                    val dimensionMetaIds = metaIds[datasetId].orEmpty()
                    val dimensions = mutableMapOf<Int, String>()
                    for (order in 0 until MAX_DIMENSIONS) {
                        val dimensionId = cursor.getString(DIM_START + order) ?: continue
                        dimensionMetaIds[order]?.let { dimensions[it] = dimensionId }
                    }
                    val latitude = cursor.getDouble(3)
                    facts += FactForSyncModel(
                        id = cursor.getString(0)!!,
                        datasetId = datasetId,
                        visitId = cursor.getString(TAIL_START + 1),
                        referenceDimensionId = cursor.getString(TAIL_START),
                        timestamp = Instant.parse(cursor.getString(1)!!),
                        createdTimestamp = Instant.parse(cursor.getString(2)!!),
                        historyId = cursor.getString(14),
                        isDeleted = cursor.getLong(11) == 1L,
                        treatmentId = cursor.getString(TAIL_START + 2),
                        dimensions = dimensions,
                        measurements = (0 until MAX_MEASUREMENTS).associateWith { order ->
                            FactForSyncMeasurementModel(
                                cursor.getString(MES_START + order),
                                cursor.getLong(MES_START + MAX_MEASUREMENTS + order)?.toInt(),
                                cursor.getString(MES_START + 2 * MAX_MEASUREMENTS + order),
                            )
                        },
                        // In the order FactForSyncMapper.toSyncModel reads them: latitude,
                        // longitude, altitude.
                        location = latitude?.let {
                            SyncDataRequestLocationAPIModel(
                                coordinates = listOf(it, cursor.getDouble(4), cursor.getDouble(5)),
                                horizontalAccuracy = cursor.getDouble(6),
                                verticalAccuracy = cursor.getDouble(7),
                                validUntil = cursor.getString(8)?.let { until -> Instant.parse(until) },
                            )
                        },
                        updatedAttributes = cursor.getString(9)?.let { if (it.isEmpty()) emptyList() else it.split(",") }.orEmpty(),
                    )
                }
                QueryResult.Value(facts.toList())
            },
        ).value
    }
    /**
     * A new committed fact of the visit holding one value (the fact store's createRecord): map
     * gives its dataset id and that dataset's dimension ids by dimension order, item the
     * measurement order the value key goes to, product the visit; the fact's reference is the
     * visit's site. It is written as saveItems writes, and returned.
     */
    override fun createItem(item: Int, key: String?, product: String?, map: Map<*, *>): FactModel {
        val (datasetId, dimensionIds) = map.entries.first().let { (it.key as Int) to (it.value as Map<*, *>) }
        val dimensionMetaIds = driver.executeQuery(
            identifier = null,
            sql = "SELECT internalOrder, dimensionMetaId FROM DatasetDimensionMeta WHERE datasetId = ?",
            parameters = 1,
            binders = { bindLong(0, datasetId.toLong()) },
            mapper = { cursor ->
                val result = mutableMapOf<Int, Int>()
                while (cursor.next().value == true) result[cursor.getLong(0)!!.toInt()] = cursor.getLong(1)!!.toInt()
                QueryResult.Value(result.toMap())
            },
        ).value
        val (brameTorId, type) = driver.executeQuery(
            identifier = null,
            sql = "SELECT id, type FROM BrameTor WHERE datasetId = ? AND internalOrder = ?",
            parameters = 2,
            binders = {
                bindLong(0, datasetId.toLong())
                bindLong(1, item.toLong())
            },
            mapper = { cursor ->
                cursor.next()
                QueryResult.Value(cursor.getLong(0)!!.toInt() to MeasurementType2.fromValue(cursor.getString(1)!!)!!)
            },
        ).value
        val siteId = driver.executeQuery(
            identifier = null,
            sql = "SELECT siteId FROM Visit WHERE id = ?",
            parameters = 1,
            binders = { bindString(0, product) },
            mapper = { cursor -> QueryResult.Value(if (cursor.next().value == true) cursor.getString(0) else null) },
        ).value
        val now = Clock.System.now()
        val id = UUID.randomUUID().toString()
        val fact = FactModel(
            id = id, timestamp = now, createdTimestamp = now, latitude = null, longitude = null, altitude = null,
            horizontalAccuracy = null, verticalAccuracy = null, locationValidUntil = null, updatedAttributes = null,
            state = SyncState.COMMITTED, isDeleted = false, isInvalid = false, isOptional = false, historyId = id,
            dimensions = dimensionIds.map { (order, dimensionId) ->
                EntryDimensionModel(order as Int, dimensionMetaIds.getValue(order), dimensionId as String)
            },
            measurements = listOf(FactMeasurementModel(null, brameTorId, item, key?.let { FactMeasurementValue.create(type, it, false, null) })),
            referenceDimensionId = siteId, visitId = product, treatmentId = null, datasetId = datasetId,
        )
        saveItems(listOf(fact))
        return fact
    }

    /**
     * Writes the facts as they are, as the plot store's removeAnalytics writes its plots: a fact
     * the caller marked deleted keeps its row with isDeleted set, which the next sync sends.
     */
    override fun deleteItems(collection: Collection<*>) = saveItems(collection)

    /**
     * The dataset's non-deleted facts that the overview filter lets through (its dimension
     * selections, label the site that replaces the site's selection, transaction whether a
     * value may match the fact's reference dimension too: see dimensionFilter), oldest first,
     * read as mergeItems reads them; collection holds the dimension metas left unread. visit,
     * the other dataset, adds no condition.
     */
    override fun syncItems(
        dataset: DatasetWithDetails,
        collection: Collection<*>,
        visit: DatasetWithDetails?,
        overviewFilterModel: OverviewFilterModel,
        transaction: Boolean,
        label: String?,
    ): List<FactModel> {
        val skippedDimensionMetaIds = collection.mapNotNull { (it as? app.models.DimensionMetaModel)?.id }.toSet()
        val (filtering, values) = dimensionFilter(dataset, overviewFilterModel, transaction, label)
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT $factColumns FROM $tableName
            WHERE $tableName.isDeleted = 0 AND $tableName.datasetId = ?$filtering
            ORDER BY $tableName.createdTimestamp
        """.trimIndent(),
            parameters = 1 + values.size,
            binders = {
                bindLong(0, dataset.dataset.id.toLong())
                values.forEachIndexed { index, value -> bindString(index + 1, value) }
            },
            mapper = { cursor -> QueryResult.Value(readFactsFromCursor(cursor, dataset, skippedDimensionMetaIds)) },
        ).value
    }

    /**
     * The overview filter's dimension selections as " AND ..." clauses on the dim columns (by the
     * dataset's internal orders), with their values in placeholder order, as the legacy
     * overview's OverviewFilterUtils.appendDimensionFilters builds them: siteId replaces the
     * site's selection, and with matchReference a value may match the fact's
     * referenceDimensionId instead (a customer trial's facts).
     */
    private fun dimensionFilter(
        dataset: DatasetWithDetails,
        filter: OverviewFilterModel,
        matchReference: Boolean,
        siteId: String?,
    ): Pair<String, List<String>> {
        val values = mutableListOf<String>()
        val clauses = dataset.datasetDimensionMetaToDimensionMetas.mapNotNull { mapping ->
            val selected = filter.getDimensionValueIds(mapping.second, siteId)
            if (selected.isNullOrEmpty()) return@mapNotNull null
            val inList = selected.joinToString(", ", "IN (", ")") { "?" }
            val column = "$tableName.dim_${mapping.first.internalOrder} $inList"
            if (matchReference) values += selected
            values += selected
            if (matchReference) "($tableName.referenceDimensionId $inList OR $column)" else column
        }
        return clauses.joinToString("") { " AND $it" } to values.toList()
    }
    /**
     * For the optional-fact check after a sync (app/dataset DatasetSyncer.reject): up to `order`
     * facts after the fact id `list`, by id, with their dimension ids.
     */
    override fun getItemsSince(list: String?, order: Long): List<GetOptionalFactResult> =
        factsAfter("isOptional", list, order) { id, datasetId, flag, _, dimensions ->
            GetOptionalFactResult(id, datasetId, flag, dimensions.values.toList())
        }

    /**
     * For the invalid-fact check after a sync (DatasetSyncer.resolve): up to `order` facts after
     * the fact id `item`, by id, with their dimensions by order.
     */
    override fun getItemsModifiedSince(item: String?, order: Long): List<GetInvalidFactResult> =
        factsAfter("isInvalid", item, order) { id, datasetId, flag, referenceDimensionId, dimensions ->
            GetInvalidFactResult(id, datasetId, flag, referenceDimensionId, dimensions)
        }

    private fun <T> factsAfter(
        flagColumn: String,
        afterId: String?,
        limit: Long,
        row: (String, Int, Boolean, String?, Map<Int, String>) -> T,
    ): List<T> = driver.executeQuery(
        identifier = null,
        sql = "SELECT id, datasetId, $flagColumn, referenceDimensionId, $dimensionColumns FROM $tableName " +
            "WHERE id > ? ORDER BY id LIMIT ?",
        parameters = 2,
        binders = {
            bindString(0, afterId.orEmpty())
            bindLong(1, limit)
        },
        mapper = { cursor ->
            val rows = mutableListOf<T>()
            while (cursor.next().value == true) {
                val dimensions = (0 until MAX_DIMENSIONS)
                    .mapNotNull { order -> cursor.getString(4 + order)?.let { order to it } }
                    .toMap()
                rows += row(cursor.getString(0)!!, cursor.getLong(1)!!.toInt(), cursor.getLong(2) == 1L, cursor.getString(3), dimensions)
            }
            QueryResult.Value(rows.toList())
        },
    ).value

    /**
     * The measurements taken in dataset item (the taken counts of the trial and visit lists,
     * VisitPlotSource): for each visit of its non-deleted facts, how many of the non-derived
     * measurement orders in items hold a value, keyed by the visit's trial, scheduled visit and
     * site. The counters read a value's visitId as its dataset and siteCode as its visit. A fact
     * counts at its visit's site, so map (the site orders) is not read; facts without a visit, or
     * of a visit without a site, count nowhere.
     */
    override fun buildItemMap(map: Map<*, *>, items: List<*>, item: Int): Map<MeasurementKey, List<MeasurementValue>> {
        val orders = items.map { it as Int }
        // No orders would leave an empty sum, which does not parse.
        if (orders.isEmpty()) return emptyMap()
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT Dataset.trialId, Visit.scheduledVisitId, Visit.siteId, Visit.id,
            SUM(${orders.joinToString(" + ") { "($tableName.mes_$it IS NOT NULL)" }})
            FROM $tableName
            JOIN Visit ON Visit.id = $tableName.visitId
            JOIN Dataset ON Dataset.id = $tableName.datasetId
            WHERE $tableName.datasetId = ? AND $tableName.isDeleted = 0
            AND Visit.isDeleted = 0 AND Visit.siteId IS NOT NULL
            GROUP BY Visit.id
        """.trimIndent(),
            parameters = 1,
            binders = { bindLong(0, item.toLong()) },
            mapper = { cursor ->
                val result = mutableMapOf<MeasurementKey, MutableList<MeasurementValue>>()
                while (cursor.next().value == true) {
                    val key = MeasurementKey(cursor.getLong(0)!!.toInt(), cursor.getLong(1)!!.toInt(), cursor.getString(2)!!)
                    result.getOrPut(key) { mutableListOf() } += MeasurementValue(item, cursor.getString(3), cursor.getLong(4)!!.toInt())
                }
                QueryResult.Value(result.mapValues { it.value.toList() })
            },
        ).value
    }

    /**
     * How many non-deleted facts of dataset item each non-deleted plot of its trial holds, keyed
     * by plot id: a fact is on the plot whose dim columns hold the fact's dimensions, map giving
     * the plot's order for each fact order. Plots without facts have no key.
     */
    override fun updateItemFields(item: Int, map: Map<*, *>): Map<String, Int> {
        val samePlot = map.entries.joinToString("") { (factOrder, plotOrder) -> " AND Plot.dim_$plotOrder = $tableName.dim_$factOrder" }
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT Plot.id, COUNT(*) FROM $tableName
            JOIN Dataset ON Dataset.id = $tableName.datasetId
            JOIN Plot ON Plot.trialId = Dataset.trialId AND Plot.isDeleted = 0$samePlot
            WHERE $tableName.datasetId = ? AND $tableName.isDeleted = 0
            GROUP BY Plot.id
        """.trimIndent(),
            parameters = 1,
            binders = { bindLong(0, item.toLong()) },
            mapper = { cursor ->
                val result = mutableMapOf<String, Int>()
                while (cursor.next().value == true) result[cursor.getString(0)!!] = cursor.getLong(1)!!.toInt()
                QueryResult.Value(result.toMap())
            },
        ).value
    }
    /**
     * The sync's file upload: the fact's file of measurement order item reached the server, so
     * its mes_uploaded_<item> is set (the fact store's updateStorage(id, order)).
     */
    override fun setItemState(email: String?, item: Int) {
        driver.execute(null, "UPDATE $tableName SET mes_uploaded_$item = 1 WHERE id = ?", 1) { bindString(0, email) }
    }

    /**
     * For each visit (key "" for facts without one), the most non-deleted facts of the dataset
     * that share one group, the rows the visit's columns need in the dataset grid (the fact
     * counter of the dataset detail, as the legacy overview's FactCounter counts them): facts
     * are grouped by reference dimension and by the dim columns of the required and plot
     * dimension metas, among those the overview filter lets through (topic the site, limit as
     * syncItems' transaction).
     */
    override fun queryItemMap(
        dataset: DatasetWithDetails,
        overview: OverviewFilterModel,
        limit: Boolean,
        topic: String?,
    ): Map<String, Int> {
        val (filtering, values) = dimensionFilter(dataset, overview, limit, topic)
        val groupColumns = dataset.datasetDimensionMetaToDimensionMetas
            .filter { it.first.isRequired || it.first.shouldBeUsedForPlot }
            .joinToString("") { ", $tableName.dim_${it.first.internalOrder}" }
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT visitId, MAX(c) FROM (
            SELECT $tableName.visitId AS visitId, COUNT(*) AS c FROM $tableName
            WHERE $tableName.isDeleted = 0 AND $tableName.datasetId = ?$filtering
            GROUP BY $tableName.referenceDimensionId, $tableName.visitId$groupColumns
            ) GROUP BY visitId
        """.trimIndent(),
            parameters = 1 + values.size,
            binders = {
                bindLong(0, dataset.dataset.id.toLong())
                values.forEachIndexed { index, value -> bindString(index + 1, value) }
            },
            mapper = { cursor ->
                val result = mutableMapOf<String, Int>()
                while (cursor.next().value == true) result[cursor.getString(0) ?: ""] = cursor.getLong(1)!!.toInt()
                QueryResult.Value(result.toMap())
            },
        ).value
    }

    private companion object {
        const val MAX_DIMENSIONS = 64
        const val MAX_MEASUREMENTS = 80
        const val DIM_START = 15
        const val MES_START = DIM_START + MAX_DIMENSIONS
        const val TAIL_START = MES_START + 4 * MAX_MEASUREMENTS
        const val COLUMN_COUNT = TAIL_START + 4
    }
}
