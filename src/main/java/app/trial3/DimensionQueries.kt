/*
 * Runs the SQL for the Dimension table over a SqlDriver and turns its rows into typed results
 * through the injected adapters. Each write calls driver.execute and then notifyQueries with
 * "Dimension", so every live Query registered on that table reads it again. Rows move through a
 * sync cycle: insertDimension adds them as 'draft', markPreparingForSync moves every row not yet
 * 'synced' to 'preparing_for_sync', getForSync reads those rows with their attributes, and
 * markSynced turns them into 'synced'. The trial variants narrow each step to dimensions linked
 * through DatasetDimensionMetaLimit or BrameTorLimit rows of the trial's datasets. Queries that
 * take parameters are inner classes that bind them in execute and listen on every table their SQL
 * reads.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.Instant
import app.models.AttributeType
import app.models.SyncState
import sync.dto.GetForSync
import sync.dto.GetForTrialSync

/**
 * The adapters convert Kotlin values to and from stored column values: DimensionAdapter handles
 * the Dimension columns, DatasetAdapter.trialIdAdapter encodes every trial id bound here, and
 * DimensionAttributeAdapter decodes the joined attribute columns.
 */
class DimensionQueries(
    driver: SqlDriver,
    private val DimensionAdapter: Dimension.Adapter,
    private val DatasetDimensionMetaAdapter: DatasetDimensionMeta2.DatasetDimensionMetaAdapter,
    private val DatasetAdapter: Dataset2.DatasetAdapters,
    private val TrialAdapter: Trial.TrialAdapter,
    private val DimensionAttributeAdapter: AttributeAdapters,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the Dimension table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    // The emit callback names the tables that changed, which reaches listeners added with
    // driver.addListener("Dimension").
    notifyQueries(1862778085) { emit -> emit("Dimension") }
  }


    /**
     * Only rows already in 'preparing_for_sync' change. A row inserted as 'draft' after
     * markPreparingForSync ran keeps its state and is picked up by the next cycle, so
     * markPreparingForSync must run before this for a row to be marked synced.
     */
    fun markSynced() {
        driver.execute(
            1798579872,
            """UPDATE Dimension SET state = 'synced' WHERE state = 'preparing_for_sync'""",
            0,
        )
        // Without this notification, open queries such as hasPendingSync would keep returning
        // their old result.
        notifyQueries(1798579872) { emit ->
            emit("Dimension")
        }
    }

    /**
     * Same rule as markSynced, narrowed to dimensions reached through DatasetDimensionMetaLimit or
     * BrameTorLimit rows of the trial's datasets.
     */
    fun markTrialSynced(trialId: Int) {
        // The TrialDatasets CTE holds the trial's dataset ids and is used by both EXISTS tests, so
        // the SQL has a single ? and the parameter count is 1. A dimension qualifies if either
        // link path reaches it.
        driver.execute(
            -382266739,
            """
            |WITH TrialDatasets AS (
            |    SELECT id FROM Dataset WHERE trialId = ?
            |)
            |UPDATE Dimension SET state = 'synced'
            |WHERE state = 'preparing_for_sync'
            |AND (
            |    EXISTS (
            |            SELECT 1 FROM DatasetDimensionMetaLimit
            |            JOIN DatasetDimensionMeta ON DatasetDimensionMeta.id = DatasetDimensionMetaLimit.datasetDimensionMetaId
            |            WHERE DatasetDimensionMeta.datasetId IN TrialDatasets AND DatasetDimensionMetaLimit.dimensionId = Dimension.id
            |        ) OR
            |    EXISTS (
            |        SELECT 1 FROM BrameTorLimit
            |        JOIN BrameTor ON BrameTor.id = BrameTorLimit.brameTorId
            |        WHERE BrameTor.datasetId IN TrialDatasets AND BrameTorLimit.dimensionId = Dimension.id
            |    )
            |)""".trimMargin(),
            1,
        ) {
            // The id is compared with Dataset.trialId, so it is encoded with the Dataset adapter.
            bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
        }
        notifyQueries(
            -382266739,
        ) { emit ->
            emit("Dimension")
        }
    }

    /**
     * Both 'draft' and rows already in 'preparing_for_sync' end up in 'preparing_for_sync', so
     * calling this twice leaves the same result as calling it once.
     */
    fun markPreparingForSync() {
        driver.execute(
            1817190876,
            """UPDATE Dimension SET state = 'preparing_for_sync' WHERE state != 'synced'""",
            0,
        )
        notifyQueries(1817190876) { emit ->
            emit("Dimension")
        }
    }

    /**
     * Selects the same linked dimensions as markTrialSynced, but gathers their ids with a UNION of
     * the two limit tables and tests them with IN. UNION drops duplicate ids, so a dimension
     * linked both ways is still updated once.
     */
    fun markTrialPreparing(trialId: Int) {
        driver.execute(
            2016547273,
            """
            |WITH TrialDatasets AS (
            |    SELECT id FROM Dataset WHERE trialId = ?
            |)
            |UPDATE Dimension SET state = 'preparing_for_sync'
            |WHERE state != 'synced'
            |AND id IN (
            |    SELECT dimensionId FROM DatasetDimensionMetaLimit
            |    WHERE datasetDimensionMetaId IN (
            |        SELECT id FROM DatasetDimensionMeta WHERE datasetId IN TrialDatasets
            |    )
            |    UNION
            |    SELECT dimensionId FROM BrameTorLimit
            |    WHERE brameTorId IN (
            |        SELECT id FROM BrameTor WHERE datasetId IN TrialDatasets
            |    )
            |)""".trimMargin(),
            1,
        ) {
            bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
        }
        notifyQueries(
            2016547273,
        ) { emit ->
            emit("Dimension")
        }
    }

    /**
     * Every new row starts in 'draft', so it is not in any sync batch until markPreparingForSync
     * or markTrialPreparing moves it.
     */
    fun insertDimension(
        id: String,
        name: String,
        createdTimestamp: Instant,
        dimensionMetaId: Int,
    ) {
        driver.execute(
            1644859034,
            """
            |INSERT INTO Dimension (
            |    id,
            |    name,
            |    anonymizedCode,
            |    state,
            |    createdTimestamp,
            |    dimensionMetaId
            |) VALUES (
            |    ?,
            |    ?,
            |    '',
            |    'draft',
            |    ?,
            |    ?
            |)
            """.trimMargin(),
            4,
        ) {
            // Indexes are zero-based and follow the order of the ? marks. The two literal values
            // take no slot, so createdTimestamp is index 2 and dimensionMetaId is index 3.
            bindString(0, id)
            bindString(1, name)
            bindString(2, DimensionAdapter.createdTimestampAdapter.encode(createdTimestamp))
            bindLong(3, DimensionAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
        }
        notifyQueries(
            1644859034,
        ) { emit ->
            emit("Dimension")
        }
    }

    /**
     * Removes every row whatever its state, including rows waiting for sync.
     */
    fun deleteAllDimensions() {
        driver.execute(
            -1844330531,
            """DELETE FROM Dimension""",
            0,
        )
        notifyQueries(-1844330531) { emit ->
            emit("Dimension")
        }
    }

    /**
     * A dimension is kept if any of three links to the given trials exists: a BrameTorLimit row
     * through BrameTor and Dataset, a DatasetDimensionMetaLimit row through DatasetDimensionMeta
     * and Dataset, or one of five Trial columns. For example, with trialIds [3, 7], a dimension
     * used only as the cropId of trial 9 is deleted.
     */
    fun deleteOrphanedDimensions(trialIds: Collection<Int>) {
        // The same placeholder list is pasted into three IN clauses, so the statement has three
        // times trialIds.size parameters. The identifier is null because the SQL text changes with
        // the collection size, so one cached statement id could not cover it.
        val trialIdsIndexes = createArguments(count = trialIds.size)
        driver.execute(null, """
        |DELETE FROM Dimension
        |WHERE NOT EXISTS (
        |    SELECT 1 FROM BrameTorLimit
        |    INNER JOIN BrameTor ON BrameTorLimit.brameTorId = BrameTor.id
        |    INNER JOIN Dataset ON BrameTor.datasetId = Dataset.id
        |    WHERE BrameTorLimit.dimensionId = Dimension.id
        |    AND Dataset.trialId IN $trialIdsIndexes
        |)
        |AND NOT EXISTS (
        |    SELECT 1 FROM DatasetDimensionMetaLimit
        |    INNER JOIN DatasetDimensionMeta ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
        |    INNER JOIN Dataset ON DatasetDimensionMeta.datasetId = Dataset.id
        |    WHERE DatasetDimensionMetaLimit.dimensionId = Dimension.id
        |    AND Dataset.trialId IN $trialIdsIndexes
        |)
        |AND NOT EXISTS (
        |    SELECT 1 FROM Trial
        |    WHERE (Trial.cropId = Dimension.id OR Trial.stageId = Dimension.id OR
        |        Trial.cultivationTypeId = Dimension.id OR Trial.fieldPreparationTypeId = Dimension.id OR
        |        Trial.irrigationTypeId = Dimension.id)
        |    AND Trial.id IN $trialIdsIndexes
        |)
        """.trimMargin(), trialIds.size + trialIds.size + trialIds.size) {
            // The trial ids are bound once for each of the three IN lists, one block after another.
            trialIds.forEachIndexed { index, trialId ->
                bindLong(index, DatasetAdapter.trialIdAdapter.encode(trialId))
            }
            // With two ids the blocks fill indexes 0–1, then 2–3, then 4–5, which matches the
            // order in which the three IN lists appear in the SQL.
            trialIds.forEachIndexed { index, trialId ->
                bindLong(index + trialIds.size, DatasetAdapter.trialIdAdapter.encode(trialId))
            }
            trialIds.forEachIndexed { index, trialId ->
                bindLong(index + trialIds.size + trialIds.size, DatasetAdapter.trialIdAdapter.encode(trialId))
            }
        }
        notifyQueries(-707310613) { emit ->
            emit("Dimension")
        }
    }

    /**
     * Returns a Query that reads the row again whenever the Dimension table is notified. Each row
     * is decoded by dimensionRow before it reaches mapper.
     */
    fun <T : Any> getById(id: String, mapper: (
        id: String,
        name: String,
        anonymizedCode: String?,
        state: SyncState,
        createdTimestamp: Instant,
        dimensionMetaId: Int
    ) -> T): Query<T> = GetByIdQuery(id) { cursor -> dimensionRow(cursor, mapper) }

    /**
     * Decodes one Dimension row (the columns of SELECT * in table order) into [mapper]'s arguments.
     */
    private fun <T : Any> dimensionRow(
        cursor: SqlCursor,
        mapper: (String, String, String?, SyncState, Instant, Int) -> T,
    ): T =
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            DimensionAdapter.stateAdapter.decode(cursor.getString(3)!!),
            DimensionAdapter.createdTimestampAdapter.decode(cursor.getString(4)!!),
            DimensionAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(5)!!)
        )

    /**
     * Every Dimension row, without its attributes.
     */
    fun selectAll(): Query<Dimension> = Query(-1412093713, arrayOf("Dimension"), driver, "Dimension.sq", "selectAll",
            "SELECT * FROM Dimension") { cursor -> dimensionRow(cursor, ::Dimension) }

    /**
     * Builds Dimension values directly from the decoded columns.
     */
    fun getById(id: String): Query<Dimension> = getById(id) { id_, name,
            anonymizedCode, state, createdTimestamp, dimensionMetaId ->
        Dimension(
            id_,
            name,
            anonymizedCode,
            state,
            createdTimestamp,
            dimensionMetaId
        )
    }

    /**
     * The SQL has no ORDER BY, so row order is whatever SQLite returns. An id given twice still
     * matches its row once because the filter is IN. The columns are decoded in the same order as
     * dimensionRow.
     */
    fun <T : Any> getByIds(id: Collection<String>, mapper: (
        id: String,
        name: String,
        anonymizedCode: String?,
        state: SyncState,
        createdTimestamp: Instant,
        dimensionMetaId: Int
    ) -> T): Query<T> = GetByIdsQuery(id) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            DimensionAdapter.stateAdapter.decode(cursor.getString(3)!!),
            DimensionAdapter.createdTimestampAdapter.decode(cursor.getString(4)!!),
            DimensionAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(5)!!)
        )
    }

    /**
     * Builds Dimension values from the getByIds columns.
     */
    fun getByIds(id: Collection<String>): Query<Dimension> = getByIds(id) { id_, name, anonymizedCode,
            state, createdTimestamp, dimensionMetaId ->
        Dimension(
            id_,
            name,
            anonymizedCode,
            state,
            createdTimestamp,
            dimensionMetaId
        )
    }

    /**
     * Both conditions must hold: the row's dimensionMetaId equals the given one and its id is in
     * the list. Rows are sorted by name, with id breaking ties so that equal names keep a fixed
     * order.
     */
    fun <T : Any> getDimensionsFromList(
        dimensionMetaId: Int,
        id: Collection<String>,
        mapper: (
      id: String,
      name: String,
      anonymizedCode: String?,
      state: SyncState,
      createdTimestamp: Instant,
      dimensionMetaId: Int
    ) -> T,
    ): Query<T> = GetDimensionsFromListQuery(dimensionMetaId, id) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            DimensionAdapter.stateAdapter.decode(cursor.getString(3)!!),
            DimensionAdapter.createdTimestampAdapter.decode(cursor.getString(4)!!),
            DimensionAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(5)!!)
        )
    }

    /**
     * The lambda parameter is named dimensionMetaId_ so it does not shadow the function's
     * dimensionMetaId argument.
     */
    fun getDimensionsFromList(
        dimensionMetaId: Int,
        id: Collection<String>,
    ): Query<Dimension> = getDimensionsFromList(dimensionMetaId, id) { id_, name, anonymizedCode,
            state, createdTimestamp, dimensionMetaId_ ->
        Dimension(
            id_,
            name,
            anonymizedCode,
            state,
            createdTimestamp,
            dimensionMetaId_
        )
    }

    /**
     * The LEFT JOIN gives one row per attribute. A dimension with three attributes appears three
     * times, and one with none appears once with columns 6–9 null, so callers must group rows by
     * id. Columns 6–9 are read as the DimensionAttribute columns that follow Dimension's six in
     * SELECT *. The query listens on both tables.
     */
    fun <T : Any> getForSync(mapper: (
        id: String,
        name: String,
        anonymizedCode: String?,
        state: SyncState,
        createdTimestamp: Instant,
        dimensionMetaId: Int,
        dimensionId: String?,
        attributeType: AttributeType?,
        attributeValue: String?,
        attributeIndex: Int?
    ) -> T): Query<T> = Query(1549934535, arrayOf("Dimension", "DimensionAttribute"), driver,
            "Dimension.sq", "getForSync", """
    |SELECT * FROM Dimension
    |LEFT JOIN DimensionAttribute ON DimensionAttribute.dimensionId = Dimension.id
    |WHERE state = 'preparing_for_sync'
    """.trimMargin()) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            DimensionAdapter.stateAdapter.decode(cursor.getString(3)!!),
            DimensionAdapter.createdTimestampAdapter.decode(cursor.getString(4)!!),
            DimensionAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(5)!!),
            cursor.getString(6),
            cursor.getString(7)?.let { DimensionAttributeAdapter.typeAdapter.decode(it) },
            cursor.getString(8),
            cursor.getLong(9)?.let { DimensionAttributeAdapter.attributeMetaIdAdapter.decode(it) }
        )
    }

    /**
     * Packs each joined row into a GetForSync value without grouping.
     */
    fun getForSync(): Query<GetForSync> = getForSync { id, name, anonymizedCode, state,
            createdTimestamp, dimensionMetaId, dimensionId, attributeType, attributeValue,
            attributeIndex ->
        GetForSync(
            id,
            name,
            anonymizedCode,
            state,
            createdTimestamp,
            dimensionMetaId,
            dimensionId,
            attributeType,
            attributeValue,
            attributeIndex
        )
    }

    /**
     * Same row shape and decoding as getForSync, limited to preparing dimensions linked to the
     * trial's datasets.
     */
    fun <T : Any> getForTrialSync(trialId: Int, mapper: (
        id: String,
        name: String,
        anonymizedCode: String?,
        state: SyncState,
        createdTimestamp: Instant,
        dimensionMetaId: Int,
        dimensionId: String?,
        attributeType: AttributeType?,
        attributeValue: String?,
        attributeIndex: Int?
    ) -> T): Query<T> = GetForTrialSyncQuery(trialId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            DimensionAdapter.stateAdapter.decode(cursor.getString(3)!!),
            DimensionAdapter.createdTimestampAdapter.decode(cursor.getString(4)!!),
            DimensionAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(5)!!),
            cursor.getString(6),
            cursor.getString(7)?.let { DimensionAttributeAdapter.typeAdapter.decode(it) },
            cursor.getString(8),
            cursor.getLong(9)?.let { DimensionAttributeAdapter.attributeMetaIdAdapter.decode(it) }
        )
    }

    /**
     * Packs each joined row into a GetForTrialSync value.
     */
    fun getForTrialSync(trialId: Int): Query<GetForTrialSync> = getForTrialSync(trialId) { id,
            name, anonymizedCode, state, createdTimestamp, dimensionMetaId, dimensionId,
            attributeType, attributeValue, attributeIndex ->
        GetForTrialSync(
            id,
            name,
            anonymizedCode,
            state,
            createdTimestamp,
            dimensionMetaId,
            dimensionId,
            attributeType,
            attributeValue,
            attributeIndex
        )
    }

    /**
     * A dimension counts as a crop if any Trial names it in cropId. Because the filter is IN, each
     * crop appears once even when several trials share it. Results are sorted by name, then by id.
     * The query listens on Trial as well, so adding a trial refreshes the list.
     */
    fun <T : Any> getIdAndNameOfOrderedCrops(mapper: (id: String, name: String) -> T): Query<T> =
            Query(1253541111, arrayOf("Dimension", "Trial"), driver, "Dimension.sq",
            "getIdAndNameOfOrderedCrops", """
  |SELECT id, name FROM Dimension WHERE id IN (SELECT cropId FROM Trial) ORDER BY name, id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

    /**
     * Wraps each (id, name) pair in GetIdAndNameOfOrderedCrops.
     */
    fun getIdAndNameOfOrderedCrops(): Query<GetIdAndNameOfOrderedCrops> =
            getIdAndNameOfOrderedCrops { id, name ->
    GetIdAndNameOfOrderedCrops(
      id,
      name
    )
  }

    /**
     * SELECT EXISTS always returns exactly one row holding 0 or 1, so the non-null assertion
     * holds. An empty table gives false, and any 'draft' or 'preparing_for_sync' row gives true.
     */
    fun hasPendingSync(): Query<Boolean> {
        return Query(-935463343, arrayOf("Dimension"), driver, "Dimension.sq", "hasPendingSync",
                """SELECT EXISTS (SELECT 1 FROM Dimension WHERE state != 'synced')""") { cursor ->
            cursor.getBoolean(0)!!
        }
    }

    /**
     * Like hasPendingSync, but counts only rows whose timestamp is strictly earlier, so a row
     * stamped exactly at createdTimestamp does not count.
     */
    fun hasPendingSyncBeforeDate(createdTimestamp: Instant): Query<Boolean> =
            HasPendingSyncBeforeDateQuery(createdTimestamp) { cursor ->
        cursor.getBoolean(0)!!
    }

    // Updates the row and inserts it when it does not exist yet.
    fun updateDimension(
        name: String,
        anonymizedCode: String?,
        state: SyncState,
        createdTimestamp: Instant,
        dimensionMetaId: Int,
        id: String,
    ) {
        // Both statements run in one transaction. If no row has the id, the UPDATE changes nothing
        // and the INSERT adds the row. If the row exists, the UPDATE rewrites it and the INSERT is
        // dropped only when its id conflicts with a uniqueness constraint.
        transaction {
            driver.execute(
                -614513821,
                """
                |UPDATE Dimension SET
                |    name = ?,
                |    anonymizedCode = ?,
                |    state = ?,
                |    createdTimestamp = ?,
                |    dimensionMetaId = ?
                |WHERE id = ?
                """.trimMargin(),
                6,
            ) {
                bindString(0, name)
                // A null anonymizedCode is bound as SQL NULL.
                bindString(1, anonymizedCode)
                bindString(2, DimensionAdapter.stateAdapter.encode(state))
                bindString(3, DimensionAdapter.createdTimestampAdapter.encode(createdTimestamp))
                bindLong(4, DimensionAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
                bindString(5, id)
            }
            driver.execute(
                -614513820,
                """
                |INSERT OR IGNORE INTO Dimension (
                |    id,
                |    name,
                |    anonymizedCode,
                |    state,
                |    createdTimestamp,
                |    dimensionMetaId
                |) VALUES (
                |    ?, ?, ?, ?, ?, ?
                |)
                """.trimMargin(),
                6,
            ) {
                // The INSERT binds id first, while the UPDATE binds it last, so the two sets of
                // indexes differ.
                bindString(0, id)
                bindString(1, name)
                bindString(2, anonymizedCode)
                bindString(3, DimensionAdapter.stateAdapter.encode(state))
                bindString(4, DimensionAdapter.createdTimestampAdapter.encode(createdTimestamp))
                bindLong(5, DimensionAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
            }
        }
        // One notification after the transaction covers both statements.
        notifyQueries(-657621966) { emit ->
            emit("Dimension")
        }
    }

    /**
     * It is an inner class so execute can reach the outer driver. It listens only on Dimension,
     * the one table its SQL reads.
     */
    private inner class GetByIdQuery<out T : Any>(
        val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("Dimension", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Dimension", listener = listener)
        }

        /**
         * The SQL text is fixed, so a constant identifier lets the driver reuse the statement.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(identifier = -944227857, sql = """SELECT * FROM Dimension WHERE id = ?""", mapper = mapper, parameters = 1) {
            bindString(0, id)
        }

        override fun toString(): String = "Dimension.sq:getById"
    }

    private inner class GetByIdsQuery<out T : Any>(
        val id: Collection<String>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("Dimension", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Dimension", listener = listener)
        }

        /**
         * The placeholder list is built on each execute from the current collection size, and that
         * size is also the parameter count.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val idIndexes = createArguments(count = id.size)
            return driver.executeQuery(null, """SELECT * FROM Dimension WHERE id IN $idIndexes""", mapper, id.size) {
                id.forEachIndexed { index, iD ->
                    bindString(index, iD)
                }
            }
        }

        override fun toString(): String = "Dimension.sq:getByIds"
    }

    private inner class GetDimensionsFromListQuery<out T : Any>(
        val dimensionMetaId: Int,
        val id: Collection<String>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("Dimension", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Dimension", listener = listener)
        }

        /**
         * The placeholders are built on each execute from the size of id.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val idIndexes = createArguments(count = id.size)
            return driver.executeQuery(null, """
      |SELECT * FROM Dimension WHERE dimensionMetaId = ? AND id IN $idIndexes ORDER BY name, id
      """.trimMargin(), mapper, id.size + 1) {
                // dimensionMetaId fills slot 0, so the ids start at 1. For example, with ids ["a",
                // "b"] the slots are 0 for the meta id, 1 for "a" and 2 for "b", giving a count of
                // 3.
                bindLong(0, DimensionAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
                id.forEachIndexed { index, iD ->
                    bindString(index + 1, iD)
                }
            }
        }

        override fun toString(): String = "Dimension.sq:getDimensionsFromList"
    }

    private inner class GetForTrialSyncQuery<out T : Any>(
        val trialId: Int,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * The query registers on all seven tables the SQL reads, so a change to any link path
         * re-runs it.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("Dimension", "DimensionAttribute", "DatasetDimensionMetaLimit",
                    "DatasetDimensionMeta", "Dataset", "BrameTorLimit", "BrameTor",
                    listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Dimension", "DimensionAttribute", "DatasetDimensionMetaLimit",
                    "DatasetDimensionMeta", "Dataset", "BrameTorLimit", "BrameTor",
                    listener = listener)
        }

        /**
         * Naming Dimension.* and DimensionAttribute.* keeps the columns limited to those two
         * tables in their column order, which the mapper's indexes 0–9 rely on.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(identifier = 33192229, sql = """
      |SELECT Dimension.*, DimensionAttribute.* FROM Dimension
      |LEFT JOIN DimensionAttribute ON DimensionAttribute.dimensionId = Dimension.id
      |WHERE state = 'preparing_for_sync'
      |AND (
      |    EXISTS (
      |        SELECT 1 FROM DatasetDimensionMetaLimit
      |        JOIN DatasetDimensionMeta ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
      |        JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
      |        WHERE DatasetDimensionMetaLimit.dimensionId = Dimension.id
      |        AND Dataset.trialId = ?
      |    ) OR EXISTS (
      |    SELECT 1 FROM BrameTorLimit
      |    JOIN BrameTor ON BrameTor.id = BrameTorLimit.brameTorId
      |    JOIN Dataset ON Dataset.id = BrameTor.datasetId
      |    WHERE BrameTorLimit.dimensionId = Dimension.id
      |    AND Dataset.trialId = ?
      |    )
      |)
      """.trimMargin(), mapper = mapper, parameters = 2) {
                    // Both EXISTS tests compare against the same trial, so the id is encoded once
                    // and bound to both placeholders.
                    val _trialId = DatasetAdapter.trialIdAdapter.encode(trialId)
                    bindLong(0, _trialId)
                    bindLong(1, _trialId)
                }

        override fun toString(): String = "Dimension.sq:getForTrialSync"
    }

    private inner class HasPendingSyncBeforeDateQuery<out T : Any>(
        val createdTimestamp: Instant,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("Dimension", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Dimension", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(identifier = -707678978, sql = """SELECT EXISTS (SELECT 1 FROM Dimension WHERE state != 'synced' AND createdTimestamp < ?)""", mapper = mapper, parameters = 1) {
            // SQLite compares the encoded timestamp text, so the < test follows the text order of
            // createdTimestampAdapter's output.
            bindString(0, DimensionAdapter.createdTimestampAdapter.encode(createdTimestamp))
        }

        override fun toString(): String = "Dimension.sq:hasPendingSyncBeforeDate"
    }
}
