/*
 * Wraps the SQL for the Plot table behind typed Kotlin calls on an SqlDriver: counts and lookups
 * come back as observable Query objects, while deletes and updates run at once and then notify
 * listeners of "Plot" so those queries re-run. Every typed value crosses the database boundary
 * through plotAdapter's column adapters, so a trial id or number is encoded to a Long before
 * binding and decoded after reading. Sync is a three-step cycle on the state column:
 * markPreparingForSync moves unsynced rows to preparing_for_sync, getTrialIdsForSync finds the
 * trials to send, and markPendingSyncAsSynced or markSyncedForTrial closes them out. A row written
 * by updatePlot in between with a non-synced state stays pending for the next cycle.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.models.SyncState
import kotlinx.datetime.Instant

/**
 * The driver goes to TransacterImpl, which owns notifyQueries; plotAdapter holds the encoders and
 * decoders for Plot's typed columns, and each bind and read below goes through it.
 */
class PlotQueries(
    driver: SqlDriver,
    private val plotAdapter: GridAdapters,
    private val datasetDimensionMetaAdapter: DatasetDimensionMeta2.DatasetDimensionMetaAdapter,
    private val dimensionAdapter: Dimension.Adapter,
) : TransacterImpl(driver) {
  /**
   * Tells the listeners of the Plot table to read it again (SQLDelight keeps no cache of its own; the
   * v1 sync's clearCache).
   */
  public fun notifyTable() {
    // Runs no SQL; it only wakes the "Plot" listeners, the same ones the mutating methods below
    // wake after their statements.
    notifyQueries(1587562048) { emit -> emit("Plot") }
  }


    /**
     * COUNT(*) always yields exactly one non-null row, so the !! cannot fail; a trial with no live
     * plots gives 0, and soft-deleted rows (isDeleted = 1) are not counted.
     */
    public fun countForTrial(trialId: Int): Query<Long> = CountForTrialQuery(trialId) { cursor ->
        cursor.getLong(0)!!
    }

    private inner class CountForTrialQuery<T : Any>(
        private val trialId: Int,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * The fixed identifier lets the driver reuse a prepared statement, since this SQL text
         * never changes.
         */
        public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(identifier = -1037380238,
        sql = """SELECT COUNT(*) FROM Plot WHERE trialId = ? AND isDeleted = 0""", mapper = mapper, parameters = 1) {
            bindLong(0, plotAdapter.trialIdAdapter.encode(trialId))
        }

        public override fun addListener(listener: Query.Listener): Unit {
            // Registering on "Plot" ties this query to every notifyQueries call below that emits
            // "Plot", so a count held by a UI refreshes after any write.
            driver.addListener("Plot", listener = listener)
        }

        public override fun removeListener(listener: Query.Listener): Unit {
            driver.removeListener("Plot", listener = listener)
        }

        public override fun toString(): String = "Plot.sq:countForTrial"
    }

    public fun deleteAll() {
        // Removes every row, including soft-deleted and still-unsynced plots, with no trial
        // filter.
        driver.execute(identifier = -153175444, sql = """DELETE FROM Plot""", parameters = 0)
        notifyQueries(-153175444) { emit ->
            emit("Plot")
        }
    }

    /**
     * Keeps only the plots of the listed trials and deletes all others, because the SQL uses NOT
     * IN; for trials {1, 2}, a plot of trial 3 is removed and plots of 1 and 2 stay.
     */
    public fun deleteByTrialIds(trialId: Collection<Int>) {
        // createArguments builds one placeholder per element, e.g. 3 ids give (?, ?, ?), so the
        // SQL text depends on the size and the identifier is null rather than a cached statement
        // id.
        val trialIdIndexes = createArguments(count = trialId.size)
        driver.execute(identifier = null, sql = """DELETE FROM Plot WHERE trialId NOT IN $trialIdIndexes""",
        parameters = trialId.size) {
            // Placeholder index follows iteration order of the collection, so the i-th element
            // binds to the i-th ?.
            trialId.forEachIndexed { index, trialId_ ->
                bindLong(index, plotAdapter.trialIdAdapter.encode(trialId_))
            }
        }
        notifyQueries(989946170) { emit ->
            emit("Plot")
        }
    }

    /**
     * Deletes the plots of the given trials.
     */
    public fun deleteInTrials(trialId: Collection<Int>) {
        // Same placeholder building as deleteByTrialIds, but with IN, so only the listed trials
        // lose their plots.
        val trialIdIndexes = createArguments(count = trialId.size)
        driver.execute(identifier = null, sql = """DELETE FROM Plot WHERE trialId IN $trialIdIndexes""",
        parameters = trialId.size) {
            trialId.forEachIndexed { index, trialId_ ->
                bindLong(index, plotAdapter.trialIdAdapter.encode(trialId_))
            }
        }
        notifyQueries(989946171) { emit ->
            emit("Plot")
        }
    }

    public fun getAllHistoryIds(): Query<String> {
        // Rows with a null historyId are skipped by the WHERE, which is why the !! on the read
        // holds.
        return Query(595462937, arrayOf("Plot"), driver, "Plot.sq", "getAllHistoryIds", """SELECT historyId FROM Plot WHERE historyId IS NOT NULL""") { cursor ->
            cursor.getString(0)!!
        }
    }

    /**
     * Also selects the dimension column of the plot's dataset whose dimension meta slug is `site`.
     */
    public fun getPlotDetailsById(id: String): Query<PlotDetailsKey> {
        // Convenience overload that packs the three columns into PlotDetailsKey.
        return getPlotDetailsById(id) { trialId_, datasetId, site ->
            PlotDetailsKey(trialId_, datasetId, site)
        }
    }

    /**
     * Also selects the dimension column of the plot's dataset whose dimension meta slug is `site`.
     */
    public fun <T : Any> getPlotDetailsById(id: String, mapper: (plotTrialId: Int, datasetId: Int,
            site: String?) -> T): Query<T> = PlotDetailsQuery(id) { cursor ->
        mapper(
            plotAdapter.trialIdAdapter.decode(cursor.getLong(0)!!),
            plotAdapter.datasetIdAdapter.decode(cursor.getLong(1)!!),
            cursor.getString(2)
        )
    }

    /**
     * Also selects the dimension column of the plot's dataset whose dimension meta slug is `site`.
     */
    private inner class PlotDetailsQuery<T : Any>(
        private val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * The CASE picks the dim_N column whose N equals the site meta's internalOrder, e.g.
         * internalOrder 3 returns dim_3; an order outside 0 to 63 returns NULL. Both joins are
         * inner, so a plot whose dataset has no dimension meta with slug 'site' yields no row at
         * all.
         */
        public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(identifier = 514546087, sql = """
  |SELECT trialId, Plot.datasetId,
  |CASE
  |    WHEN DatasetDimensionMeta.internalOrder = 0 THEN dim_0
  |    WHEN DatasetDimensionMeta.internalOrder = 1 THEN dim_1
  |    WHEN DatasetDimensionMeta.internalOrder = 2 THEN dim_2
  |    WHEN DatasetDimensionMeta.internalOrder = 3 THEN dim_3
  |    WHEN DatasetDimensionMeta.internalOrder = 4 THEN dim_4
  |    WHEN DatasetDimensionMeta.internalOrder = 5 THEN dim_5
  |    WHEN DatasetDimensionMeta.internalOrder = 6 THEN dim_6
  |    WHEN DatasetDimensionMeta.internalOrder = 7 THEN dim_7
  |    WHEN DatasetDimensionMeta.internalOrder = 8 THEN dim_8
  |    WHEN DatasetDimensionMeta.internalOrder = 9 THEN dim_9
  |    WHEN DatasetDimensionMeta.internalOrder = 10 THEN dim_10
  |    WHEN DatasetDimensionMeta.internalOrder = 11 THEN dim_11
  |    WHEN DatasetDimensionMeta.internalOrder = 12 THEN dim_12
  |    WHEN DatasetDimensionMeta.internalOrder = 13 THEN dim_13
  |    WHEN DatasetDimensionMeta.internalOrder = 14 THEN dim_14
  |    WHEN DatasetDimensionMeta.internalOrder = 15 THEN dim_15
  |    WHEN DatasetDimensionMeta.internalOrder = 16 THEN dim_16
  |    WHEN DatasetDimensionMeta.internalOrder = 17 THEN dim_17
  |    WHEN DatasetDimensionMeta.internalOrder = 18 THEN dim_18
  |    WHEN DatasetDimensionMeta.internalOrder = 19 THEN dim_19
  |    WHEN DatasetDimensionMeta.internalOrder = 20 THEN dim_20
  |    WHEN DatasetDimensionMeta.internalOrder = 21 THEN dim_21
  |    WHEN DatasetDimensionMeta.internalOrder = 22 THEN dim_22
  |    WHEN DatasetDimensionMeta.internalOrder = 23 THEN dim_23
  |    WHEN DatasetDimensionMeta.internalOrder = 24 THEN dim_24
  |    WHEN DatasetDimensionMeta.internalOrder = 25 THEN dim_25
  |    WHEN DatasetDimensionMeta.internalOrder = 26 THEN dim_26
  |    WHEN DatasetDimensionMeta.internalOrder = 27 THEN dim_27
  |    WHEN DatasetDimensionMeta.internalOrder = 28 THEN dim_28
  |    WHEN DatasetDimensionMeta.internalOrder = 29 THEN dim_29
  |    WHEN DatasetDimensionMeta.internalOrder = 30 THEN dim_30
  |    WHEN DatasetDimensionMeta.internalOrder = 31 THEN dim_31
  |    WHEN DatasetDimensionMeta.internalOrder = 32 THEN dim_32
  |    WHEN DatasetDimensionMeta.internalOrder = 33 THEN dim_33
  |    WHEN DatasetDimensionMeta.internalOrder = 34 THEN dim_34
  |    WHEN DatasetDimensionMeta.internalOrder = 35 THEN dim_35
  |    WHEN DatasetDimensionMeta.internalOrder = 36 THEN dim_36
  |    WHEN DatasetDimensionMeta.internalOrder = 37 THEN dim_37
  |    WHEN DatasetDimensionMeta.internalOrder = 38 THEN dim_38
  |    WHEN DatasetDimensionMeta.internalOrder = 39 THEN dim_39
  |    WHEN DatasetDimensionMeta.internalOrder = 40 THEN dim_40
  |    WHEN DatasetDimensionMeta.internalOrder = 41 THEN dim_41
  |    WHEN DatasetDimensionMeta.internalOrder = 42 THEN dim_42
  |    WHEN DatasetDimensionMeta.internalOrder = 43 THEN dim_43
  |    WHEN DatasetDimensionMeta.internalOrder = 44 THEN dim_44
  |    WHEN DatasetDimensionMeta.internalOrder = 45 THEN dim_45
  |    WHEN DatasetDimensionMeta.internalOrder = 46 THEN dim_46
  |    WHEN DatasetDimensionMeta.internalOrder = 47 THEN dim_47
  |    WHEN DatasetDimensionMeta.internalOrder = 48 THEN dim_48
  |    WHEN DatasetDimensionMeta.internalOrder = 49 THEN dim_49
  |    WHEN DatasetDimensionMeta.internalOrder = 50 THEN dim_50
  |    WHEN DatasetDimensionMeta.internalOrder = 51 THEN dim_51
  |    WHEN DatasetDimensionMeta.internalOrder = 52 THEN dim_52
  |    WHEN DatasetDimensionMeta.internalOrder = 53 THEN dim_53
  |    WHEN DatasetDimensionMeta.internalOrder = 54 THEN dim_54
  |    WHEN DatasetDimensionMeta.internalOrder = 55 THEN dim_55
  |    WHEN DatasetDimensionMeta.internalOrder = 56 THEN dim_56
  |    WHEN DatasetDimensionMeta.internalOrder = 57 THEN dim_57
  |    WHEN DatasetDimensionMeta.internalOrder = 58 THEN dim_58
  |    WHEN DatasetDimensionMeta.internalOrder = 59 THEN dim_59
  |    WHEN DatasetDimensionMeta.internalOrder = 60 THEN dim_60
  |    WHEN DatasetDimensionMeta.internalOrder = 61 THEN dim_61
  |    WHEN DatasetDimensionMeta.internalOrder = 62 THEN dim_62
  |    WHEN DatasetDimensionMeta.internalOrder = 63 THEN dim_63
  |    ELSE NULL
  |END
  |FROM Plot
  |JOIN DatasetDimensionMeta ON DatasetDimensionMeta.datasetId = Plot.datasetId
  |JOIN DimensionMeta ON DimensionMeta.id = DatasetDimensionMeta.dimensionMetaId AND DimensionMeta.slug = 'site'
  |WHERE Plot.id = ?
  """.trimMargin(), mapper = mapper, parameters = 1) {
            // The plot id is a String and is bound as-is, without an adapter.
            bindString(0, id)
        }

        public override fun addListener(listener: Query.Listener): Unit {
            // The result depends on three tables, so the query listens on all of them; the writes
            // in this class only emit "Plot".
            driver.addListener("Plot", "DatasetDimensionMeta", "DimensionMeta", listener = listener)
        }

        public override fun removeListener(listener: Query.Listener): Unit {
            driver.removeListener("Plot", "DatasetDimensionMeta", "DimensionMeta", listener =
                    listener)
        }

        public override fun toString(): String = "Plot.sq:getPlotDetailsById"
    }

    public fun hasPendingSync(): Query<Boolean> {
        // Any plot not in 'synced', soft-deleted ones included, makes this true; EXISTS returns 0
        // or 1, read as a Boolean.
        return Query(310525218, arrayOf("Plot"), driver, "Plot.sq", "hasPendingSync", """SELECT EXISTS (SELECT 1 FROM Plot WHERE state != 'synced')""") { cursor ->
            cursor.getBoolean(0)!!
        }
    }

    public fun hasPendingSyncBeforeDate(beforeDate: Instant?): Query<Boolean> =
            PendingSyncBeforeDateQuery(beforeDate) { cursor ->
        cursor.getBoolean(0)!!
    }

    private inner class PendingSyncBeforeDateQuery<T : Any>(
        private val beforeDate: Instant?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(identifier = 850158223,
        sql =
                """SELECT EXISTS (SELECT 1 FROM Plot WHERE state != 'synced' AND timestamp < ?)""",
        mapper = mapper, parameters = 1) {
            // A null beforeDate binds SQL NULL, and timestamp < NULL is never true, so the result
            // is then false. The comparison is made on the encoded form the timestampAdapter
            // produces.
            bindString(0, beforeDate?.let(plotAdapter.timestampAdapter::encode))
        }

        public override fun addListener(listener: Query.Listener): Unit {
            driver.addListener("Plot", listener = listener)
        }

        public override fun removeListener(listener: Query.Listener): Unit {
            driver.removeListener("Plot", listener = listener)
        }

        public override fun toString(): String = "Plot.sq:hasPendingSyncBeforeDate"
    }

    public fun markPendingSyncAsSynced() {
        // Only rows already moved to preparing_for_sync become synced; rows set to another
        // unsynced state after markPreparingForSync was called stay pending.
        driver.execute(identifier = -1610187279, sql = """UPDATE Plot SET state = 'synced' WHERE state = 'preparing_for_sync'""", parameters = 0)
        notifyQueries(-1610187279) { emit ->
            emit("Plot")
        }
    }

    public fun markSyncedForTrial(trialId: Int) {
        // Per-trial version of markPendingSyncAsSynced, so a cycle can close trials one by one as
        // each trial's request finishes.
        driver.execute(identifier = 1466534110, sql = """UPDATE Plot SET state = 'synced' WHERE state = 'preparing_for_sync' AND trialId = ?""", parameters = 1) {
            bindLong(0, plotAdapter.trialIdAdapter.encode(trialId))
        }
        notifyQueries(1466534110) { emit ->
            emit("Plot")
        }
    }

    public fun markPreparingForSync() {
        // Snapshots every unsynced row into preparing_for_sync; this must run before
        // getTrialIdsForSync, which only finds rows in that state.
        driver.execute(identifier = -1591576275, sql = """UPDATE Plot SET state = 'preparing_for_sync' WHERE state != 'synced'""", parameters = 0)
        notifyQueries(-1591576275) { emit ->
            emit("Plot")
        }
    }

    public fun markPreparingForSyncForTrial(trialId: Int) {
        // Same move as markPreparingForSync, limited to one trial.
        driver.execute(identifier = -429619174, sql = """UPDATE Plot SET state = 'preparing_for_sync' WHERE state != 'synced' AND trialId = ?""", parameters = 1) {
            bindLong(0, plotAdapter.trialIdAdapter.encode(trialId))
        }
        notifyQueries(-429619174) { emit ->
            emit("Plot")
        }
    }

    public fun renumberPlots(
        delta: Int,
        trialId_: Int,
        startNumber: Int,
    ) {
        // Shifts live plots of one trial at or above startNumber by delta; with delta 1 and
        // startNumber 5, plots 5, 6, 7 become 6, 7, 8, opening a gap at 5. A negative delta closes
        // a gap the same way, and soft-deleted plots keep their numbers.
        driver.execute(identifier = -297672550, sql = """
  |UPDATE Plot SET
  |number = number + ?
  |WHERE trialId = ? AND number >= ? AND isDeleted = 0
  """.trimMargin(), parameters = 3) {
            bindLong(0, plotAdapter.numberAdapter.encode(delta))
            bindLong(1, plotAdapter.trialIdAdapter.encode(trialId_))
            bindLong(2, plotAdapter.numberAdapter.encode(startNumber))
        }
        notifyQueries(-297672550) { emit ->
            emit("Plot")
        }
    }

    public fun updatePlot(
        number: Int,
        rowPosition: Int?,
        columnPosition: Int?,
        state: SyncState,
        is_deleted: Boolean,
        id: String,
    ) {
        // Overwrites all five columns at once and gives the row a fresh random historyId in every
        // call; the RANDOMBLOB sizes 4, 2, 2, 2 and 6 bytes become 8, 4, 4, 4 and 12 hex
        // characters joined by dashes.
        driver.execute(identifier = 247628509, sql = """
  |UPDATE Plot SET
  |number = ?,
  |rowPosition = ?,
  |columnPosition = ?,
  |state = ?,
  |isDeleted = ?,
  |historyId = LOWER(HEX(RANDOMBLOB(4))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(6)))
  |WHERE id = ?
  """.trimMargin(), parameters = 6) {
            bindLong(0, plotAdapter.numberAdapter.encode(number))
            // A null row or column position binds SQL NULL instead of going through the adapter.
            bindLong(1, rowPosition?.let(plotAdapter.rowPositionAdapter::encode))
            bindLong(2, columnPosition?.let(plotAdapter.columnPositionAdapter::encode))
            bindString(3, plotAdapter.stateAdapter.encode(state))
            // Booleans bind directly, with no adapter, unlike the other columns.
            bindBoolean(4, is_deleted)
            bindString(5, id)
        }
        notifyQueries(247628509) { emit ->
            emit("Plot")
        }
    }

    /**
     * The trials whose plots wait in preparing_for_sync: the v1 request (getForSync) reads their plots trial by trial.
     */
    public fun getTrialIdsForSync(): Query<Int> = TrialIdsForSyncQuery(SyncState.PREPARING_FOR_SYNC.apiValue) { cursor ->
        cursor.getLong(0)!!.toInt()
    }

    /**
     * The state string is taken as a constructor value rather than written into the SQL, so the
     * filter follows SyncState.PREPARING_FOR_SYNC.apiValue.
     */
    private inner class TrialIdsForSyncQuery<T : Any>(
        private val state: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * DISTINCT collapses a trial's many plots to one id; the null identifier leaves this
         * statement uncached by the driver.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, """SELECT DISTINCT trialId FROM Plot WHERE state = ?""", mapper, 1) {
                bindString(0, state)
            }

        override fun addListener(listener: Query.Listener) {
            // Listening on "Plot" means the trial list refreshes after markPreparingForSync or the
            // mark-synced calls change states.
            driver.addListener("Plot", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Plot", listener = listener)
        }

        override fun toString(): String = "Plot.sq:getTrialIdsForSync"
    }
}
