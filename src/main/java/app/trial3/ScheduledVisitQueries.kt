/*
 * Reads and writes ScheduledVisit rows through a SQLDelight driver, converting each Int column to
 * and from the driver's Long values through the injected column adapters. Each public read returns
 * a Query whose SQL runs only when results are requested. Variants ending in Mapped take a
 * caller's row mapper, and the plain variants pass one that builds a row type. Reads filtered by a
 * collection of ids are private inner Query subclasses that rebuild their placeholder list on
 * every run, while fixed-text statements pass a numeric identifier to the driver. Every write ends
 * with notifyQueries naming ScheduledVisit, so listeners registered on that table learn of the
 * change.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the driver, createArguments and notifyQueries used below.
 * scheduledVisitAdapter converts the ScheduledVisit columns, and each other adapter is used only
 * for ids read from or bound to the joined table it belongs to.
 */
class ScheduledVisitQueries(
    driver: SqlDriver,
    private val scheduledVisitAdapter: ScheduledVisit.ScheduledVisitAdapter,
    private val datasetAdapter: Dataset2.DatasetAdapters,
    private val scheduledVisitObservationAdapter: MeasurementAdapters,
    private val brameTorAdapter: BrameTor2.BrameTorAdapters,
    private val datasetDimensionMetaAdapter: DatasetDimensionMeta2.DatasetDimensionMetaAdapter,
) : TransacterImpl(driver) {

    /**
     * Removes every row. The same identifier goes to execute, as the driver's statement cache key,
     * and to notifyQueries.
     */
    fun deleteAll() {
        driver.execute(-147834993, """DELETE FROM ScheduledVisit""", 0)
        notifyQueries(-147834993) { emit -> emit("ScheduledVisit") }
    }

    /**
     * Keeps only visits whose trialId is in the collection. Example: ids [3, 8] build NOT IN (?,
     * ?), with 3 bound at index 0 and 8 at index 1, so rows of any other trial are deleted. A NULL
     * trialId never satisfies NOT IN, so such a row would stay.
     */
    fun deleteNotIn(trialId: Collection<Int>) {
        val trialIdIndexes = createArguments(count = trialId.size)
        // The identifier is null because the SQL text changes with the collection size, so there
        // is no single statement for the driver to cache.
        driver.execute(null, """DELETE FROM ScheduledVisit WHERE trialId NOT IN $trialIdIndexes""", trialId.size) {
            trialId.forEachIndexed { index, trialId_ ->
                bindLong(index, scheduledVisitAdapter.trialIdAdapter.encode(trialId_))
            }
        }
        // Notification runs after execute returns, so listeners requery against the already
        // deleted state.
        notifyQueries(355406365) { emit -> emit("ScheduledVisit") }
    }

    /**
     * Deletes the scheduled visits of the given trials.
     */
    fun deleteIn(trialId: Collection<Int>) {
        val trialIdIndexes = createArguments(count = trialId.size)
        driver.execute(null, """DELETE FROM ScheduledVisit WHERE trialId IN $trialIdIndexes""", trialId.size) {
            // forEachIndexed counts from 0, matching the driver's 0-based bind indexes, so the
            // n-th value fills the n-th placeholder built by createArguments.
            trialId.forEachIndexed { index, trialId_ ->
                bindLong(index, scheduledVisitAdapter.trialIdAdapter.encode(trialId_))
            }
        }
        notifyQueries(355406366) { emit -> emit("ScheduledVisit") }
    }

    /**
     * Returns those ids from the collection that appear at least once in
     * ScheduledVisitObservation, each only once; ids with no observation do not come back. The !!
     * holds because a NULL scheduledVisitId never matches IN.
     */
    fun filterScheduledVisitsWithoutTraits(scheduledVisitId: Collection<Int>): Query<Int> = ScheduledVisitWithoutTraitsQuery(scheduledVisitId) { cursor ->
        val id = cursor.getLong(0)!!
        scheduledVisitObservationAdapter.scheduledVisitIdAdapter.decode(id)
    }

    /**
     * Shortcut over the Mapped variant below that wraps each row in
     * GetDisabledPlotsInScheduledVisitAndDatasetForTrial, keeping the column order dimensionId,
     * brameTorId, datasetId, internalOrder.
     */
    fun getDisabledPlotsInScheduledVisitAndDatasetForTrial(
        trialId: Int,
        scheduledVisitId: Int,
        datasetId: Int,
    ): Query<GetDisabledPlotsInScheduledVisitAndDatasetForTrial> = getDisabledPlotsInScheduledVisitAndDatasetForTrialMapped(trialId, scheduledVisitId, datasetId) { dimensionId, brameTorId, datasetId_, internalOrder ->
        GetDisabledPlotsInScheduledVisitAndDatasetForTrial(dimensionId, brameTorId, datasetId_, internalOrder)
    }

    /**
     * Column 0 is read as a String and the rest as Long, each decoded by the adapter of the table
     * it comes from. The first three columns are join keys, so the inner joins keep them non-NULL.
     * internalOrder is not constrained by any join, so a NULL there stops the read at the !!.
     */
    fun <T : Any> getDisabledPlotsInScheduledVisitAndDatasetForTrialMapped(
        trialId: Int,
        scheduledVisitId: Int,
        datasetId: Int,
        mapper: (dimensionId: String, brameTorId: Int, datasetId: Int, internalOrder: Int) -> T,
    ): Query<T> = DisabledPlotsQuery(trialId, scheduledVisitId, datasetId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            brameTorAdapter.idAdapter.decode(cursor.getLong(1)!!),
            datasetDimensionMetaAdapter.datasetIdAdapter.decode(cursor.getLong(2)!!),
            datasetDimensionMetaAdapter.internalOrderAdapter.decode(cursor.getLong(3)!!),
        )
    }

    /**
     * Sorting uses COLLATE NOCASE, so "apple" comes before "Banana", where plain binary order
     * would put "Banana" first. SQLite's NOCASE folds only ASCII letters. The fixed SQL lets this
     * query use a constant identifier, and it listens only to ScheduledVisit.
     */
    fun getOrderedListOfNames(): Query<String> = Query(
        -1095729515,
        arrayOf("ScheduledVisit"),
        driver,
        "ScheduledVisit.sq",
        "getOrderedListOfNames",
        """SELECT DISTINCT name FROM ScheduledVisit ORDER BY name COLLATE NOCASE ASC""",
        { cursor ->
            cursor.getString(0)!!
        },
    )

    /**
     * Every scheduled visit, read and mapped as getScheduledVisitsWithPermission reads them
     * (building that query only to take its row mapper runs nothing).
     */
    fun selectAll(): Query<ScheduledVisit> = Query(
        -1095729516,
        arrayOf("ScheduledVisit"),
        driver,
        "ScheduledVisit.sq",
        "selectAll",
        """SELECT ScheduledVisit.* FROM ScheduledVisit""",
        getScheduledVisitsWithPermission(emptyList()).mapper,
    )

    /**
     * Shortcut over the Mapped variant that wraps each (id, actualDate) pair in
     * GetScheduledVisitActualDate.
     */
    fun getScheduledVisitActualDates(trialId: Collection<Int>): Query<GetScheduledVisitActualDate> = getScheduledVisitActualDatesMapped(trialId) { id, actualDate ->
        GetScheduledVisitActualDate(id, actualDate)
    }

    /**
     * Column 1 is never NULL, because the SQL wraps it in IFNULL(..., ''). A visit whose smallest
     * value is NULL, or is a value DATE cannot parse, therefore comes back with an empty string
     * rather than being skipped.
     */
    fun <T : Any> getScheduledVisitActualDatesMapped(trialId: Collection<Int>, mapper: (id: Int, actualDate: String) -> T): Query<T> = ActualDateQuery(trialId) { cursor ->
        mapper(
            scheduledVisitAdapter.idAdapter.decode(cursor.getLong(0)!!),
            cursor.getString(1)!!,
        )
    }

    /**
     * Shortcut that builds a ScheduledVisit per row; selectAll borrows this query's mapper.
     */
    fun getScheduledVisitsWithPermission(trialId: Collection<Int>): Query<ScheduledVisit> = getScheduledVisitsWithPermissionMapped(trialId) { id, name, code, order, daysAfterPlanting, daysOffset, minVisitsCount, maxVisitsCount, shouldShowDatePopup, baseDateId, trialId_ ->
        ScheduledVisit(id, name, code, order, daysAfterPlanting, daysOffset, minVisitsCount, maxVisitsCount, shouldShowDatePopup, baseDateId, trialId_)
    }

    /**
     * Reads ScheduledVisit.* by position, so indexes 0 to 10 depend on the table's column order
     * matching this parameter list, the same order insertScheduledVisit binds. The nullable
     * columns 4, 5, 7 and 9 go through ?.let, so SQL NULL stays null and never reaches an adapter.
     * The other columns use !!, and a NULL in any of them ends the read with an exception.
     */
    fun <T : Any> getScheduledVisitsWithPermissionMapped(trialId: Collection<Int>, mapper: (
        id: Int,
        name: String,
        code: String,
        order: Int,
        daysAfterPlanting: Int?,
        daysOffset: Int?,
        minVisitsCount: Int,
        maxVisitsCount: Int?,
        shouldShowDatePopup: Boolean,
        baseDateId: Int?,
        trialId: Int,
    ) -> T): Query<T> = PermissionQuery(trialId) { cursor ->
        mapper(
            scheduledVisitAdapter.idAdapter.decode(cursor.getLong(0)!!),
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            scheduledVisitAdapter.orderAdapter.decode(cursor.getLong(3)!!),
            cursor.getLong(4)?.let { scheduledVisitAdapter.daysAfterPlantingAdapter.decode(it) },
            cursor.getLong(5)?.let { scheduledVisitAdapter.daysOffsetAdapter.decode(it) },
            scheduledVisitAdapter.minVisitsCountAdapter.decode(cursor.getLong(6)!!),
            cursor.getLong(7)?.let { scheduledVisitAdapter.maxVisitsCountAdapter.decode(it) },
            cursor.getBoolean(8)!!,
            cursor.getLong(9)?.let { scheduledVisitAdapter.baseDateIdAdapter.decode(it) },
            scheduledVisitAdapter.trialIdAdapter.decode(cursor.getLong(10)!!),
        )
    }

    /**
     * Shortcut that builds a ScheduledVisit per row from the user-visits query.
     */
    fun getUserScheduledVisitsForTrials(trialId: Collection<Int>): Query<ScheduledVisit> = getUserScheduledVisitsForTrialsMapped(trialId) { id, name, code, order, daysAfterPlanting, daysOffset, minVisitsCount, maxVisitsCount, shouldShowDatePopup, baseDateId, trialId_ ->
        ScheduledVisit(id, name, code, order, daysAfterPlanting, daysOffset, minVisitsCount, maxVisitsCount, shouldShowDatePopup, baseDateId, trialId_)
    }

    /**
     * Uses the same positional mapping as getScheduledVisitsWithPermissionMapped, because that
     * query also selects every ScheduledVisit column in table order.
     */
    fun <T : Any> getUserScheduledVisitsForTrialsMapped(trialId: Collection<Int>, mapper: (
        id: Int,
        name: String,
        code: String,
        order: Int,
        daysAfterPlanting: Int?,
        daysOffset: Int?,
        minVisitsCount: Int,
        maxVisitsCount: Int?,
        shouldShowDatePopup: Boolean,
        baseDateId: Int?,
        trialId: Int,
    ) -> T): Query<T> = UserVisitsQuery(trialId) { cursor ->
        mapper(
            scheduledVisitAdapter.idAdapter.decode(cursor.getLong(0)!!),
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            scheduledVisitAdapter.orderAdapter.decode(cursor.getLong(3)!!),
            cursor.getLong(4)?.let { scheduledVisitAdapter.daysAfterPlantingAdapter.decode(it) },
            cursor.getLong(5)?.let { scheduledVisitAdapter.daysOffsetAdapter.decode(it) },
            scheduledVisitAdapter.minVisitsCountAdapter.decode(cursor.getLong(6)!!),
            cursor.getLong(7)?.let { scheduledVisitAdapter.maxVisitsCountAdapter.decode(it) },
            cursor.getBoolean(8)!!,
            cursor.getLong(9)?.let { scheduledVisitAdapter.baseDateIdAdapter.decode(it) },
            scheduledVisitAdapter.trialIdAdapter.decode(cursor.getLong(10)!!),
        )
    }

    /**
     * Shortcut that wraps each (id, siteId, minVisitsCount, visitCount) row in
     * GetVisitCountForTrials.
     */
    fun getVisitCountsForTrials(trialId: Collection<Int>): Query<GetVisitCountForTrials> = getVisitCountsForTrialsMapped(trialId) { id, siteId, minVisitsCount, visitCount ->
        GetVisitCountForTrials(id, siteId, minVisitsCount, visitCount)
    }

    /**
     * siteId stays nullable: it is NULL both for visits recorded without a site and for scheduled
     * visits with no Visit row at all. The count is passed through as the raw Long from COUNT,
     * with no adapter.
     */
    fun <T : Any> getVisitCountsForTrialsMapped(trialId: Collection<Int>, mapper: (id: Int, siteId: String?, minVisitsCount: Int, visitCount: Long) -> T): Query<T> = VisitCountQuery(trialId) { cursor ->
        mapper(
            scheduledVisitAdapter.idAdapter.decode(cursor.getLong(0)!!),
            cursor.getString(1),
            scheduledVisitAdapter.minVisitsCountAdapter.decode(cursor.getLong(2)!!),
            cursor.getLong(3)!!,
        )
    }

    /**
     * id is nullable and is bound as SQL NULL when absent. The other nullable parameters are
     * handled the same way.
     */
    fun insertScheduledVisit(
        id: Int?,
        name: String,
        code: String,
        order: Int,
        daysAfterPlanting: Int?,
        daysOffset: Int?,
        minVisitsCount: Int,
        maxVisitsCount: Int?,
        shouldShowDatePopup: Boolean,
        baseDateId: Int?,
        trialId: Int,
    ) {
        // `order` is backquoted because ORDER is an SQL keyword. trimMargin strips everything up
        // to each leading "|", leaving plain SQL text.
        driver.execute(
            identifier = -340823616,
            sql = """
            |INSERT INTO ScheduledVisit (
            |    id,
            |    name,
            |    code,
            |    `order`,
            |    daysAfterPlanting,
            |    daysOffset,
            |    minVisitsCount,
            |    maxVisitsCount,
            |    shouldShowDatePopup,
            |    baseDateId,
            |    trialId
            |) VALUES (
            |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
            |)
            """.trimMargin(),
            parameters = 11,
        ) {
            // Bind indexes 0 to 10 follow the column list above. Reordering either side without
            // the other would write values into the wrong columns.
            bindLong(0, id?.let { scheduledVisitAdapter.idAdapter.encode(it) })
            bindString(1, name)
            bindString(2, code)
            bindLong(3, scheduledVisitAdapter.orderAdapter.encode(order))
            bindLong(4, daysAfterPlanting?.let { scheduledVisitAdapter.daysAfterPlantingAdapter.encode(it) })
            bindLong(5, daysOffset?.let { scheduledVisitAdapter.daysOffsetAdapter.encode(it) })
            bindLong(6, scheduledVisitAdapter.minVisitsCountAdapter.encode(minVisitsCount))
            bindLong(7, maxVisitsCount?.let { scheduledVisitAdapter.maxVisitsCountAdapter.encode(it) })
            // Written with bindBoolean, which the read side undoes with cursor.getBoolean at index
            // 8.
            bindBoolean(8, shouldShowDatePopup)
            bindLong(9, baseDateId?.let { scheduledVisitAdapter.baseDateIdAdapter.encode(it) })
            bindLong(10, scheduledVisitAdapter.trialIdAdapter.encode(trialId))
        }
        // Uses the same identifier as the execute call above, notifying every listener on
        // ScheduledVisit after the row is written.
        notifyQueries(-340823616) { emit -> emit("ScheduledVisit") }
    }

    /**
     * Inner class so that execute can reach the outer driver and adapters. The Query base keeps
     * the row mapper, and execute is called each time results are requested.
     */
    private inner class ScheduledVisitWithoutTraitsQuery<out T : Any>(
        private val scheduledVisitIds: Collection<Int>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // Recomputed on every run, because the placeholder count must equal the collection
            // size passed as parameters.
            val scheduledVisitIdIndexes = createArguments(count = scheduledVisitIds.size)
            return driver.executeQuery(
                identifier = null,
                sql = """
                |SELECT DISTINCT scheduledVisitId
                |FROM ScheduledVisitObservation
                |WHERE scheduledVisitId IN $scheduledVisitIdIndexes
                """.trimMargin(),
                mapper = mapper,
                parameters = scheduledVisitIds.size,
            ) {
                scheduledVisitIds.forEachIndexed { index, scheduledVisitId ->
                    bindLong(index, scheduledVisitObservationAdapter.scheduledVisitIdAdapter.encode(scheduledVisitId))
                }
            }
        }

        /**
         * Registers only on ScheduledVisitObservation, so writes to ScheduledVisit alone do not
         * make this query re-run.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("ScheduledVisitObservation", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("ScheduledVisitObservation", listener = listener)
        }

        override fun toString(): String = "ScheduledVisit.sq:filterScheduledVisitsWithoutTraits"
    }

    /**
     * Its SQL text is fixed, so it can pass a constant identifier with exactly 4 parameters.
     */
    private inner class DisabledPlotsQuery<out T : Any>(
        private val trialId: Int,
        private val scheduledVisitId: Int,
        private val datasetId: Int,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Walks from one scheduled visit through its observations to BrameTor, then through
         * TrialLimit to Dimension, DimensionMeta and DatasetDimensionMeta. It keeps only the
         * dataset with the given id that belongs to the trial. There is no DISTINCT, so a
         * combination reached through repeated joined rows, such as two observations naming the
         * same BrameTor, comes back once per path.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
            identifier = -2059460712,
            sql = """
            |SELECT Dimension.id AS dimensionId, BrameTor.id AS brameTorId, DatasetDimensionMeta.datasetId AS datasetId , DatasetDimensionMeta.internalOrder
            |FROM ScheduledVisit
            |JOIN ScheduledVisitObservation ON ScheduledVisitObservation.scheduledVisitId = ScheduledVisit.id
            |JOIN BrameTor ON BrameTor.id = ScheduledVisitObservation.brameTorId
            |JOIN TrialLimit ON TrialLimit.brameTorId = BrameTor.id
            |JOIN Dimension ON Dimension.id = TrialLimit.dimensionId
            |JOIN DimensionMeta ON DimensionMeta.id = Dimension.dimensionMetaId
            |JOIN DatasetDimensionMeta ON DatasetDimensionMeta.dimensionMetaId = DimensionMeta.id
            |JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId AND Dataset.trialId = ?
            |WHERE ScheduledVisit.trialId = ? AND ScheduledVisit.id = ? AND Dataset.id = ?
            """.trimMargin(),
            mapper = mapper,
            parameters = 4,
        ) {
            // The trial id fills both the Dataset and the ScheduledVisit placeholder
            val trialId_ = datasetAdapter.trialIdAdapter.encode(trialId)
            bindLong(0, trialId_)
            bindLong(1, trialId_)
            // The bind order follows the order of the ? marks in the text: the Dataset join first,
            // then the WHERE clause's trialId, visit id and dataset id.
            bindLong(2, scheduledVisitAdapter.idAdapter.encode(scheduledVisitId))
            bindLong(3, datasetAdapter.idAdapter.encode(datasetId))
        }

        /**
         * Every table named in the joins is listed, so a change to any of them notifies listeners
         * of this query.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener(
                "Dimension", "BrameTor", "DatasetDimensionMeta", "ScheduledVisit", "ScheduledVisitObservation", "TrialLimit", "DimensionMeta", "Dataset",
                listener = listener,
            )
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(
                "Dimension", "BrameTor", "DatasetDimensionMeta", "ScheduledVisit", "ScheduledVisitObservation", "TrialLimit", "DimensionMeta", "Dataset",
                listener = listener,
            )
        }

        override fun toString(): String = "ScheduledVisit.sq:getDisabledPlotsInScheduledVisitAndDatasetForTrial"
    }

    /**
     * Computes, per scheduled visit, the smallest value among the date-type BrameTor facts flagged
     * with shouldBeUsedForPlantingDate. The search is limited to undeleted facts on visits without
     * a site.
     */
    private inner class ActualDateQuery<out T : Any>(
        private val trialIds: Collection<Int>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val trialIdsIndexes = createArguments(count = trialIds.size)
            // The CASE picks the Fact column by BrameTor.internalOrder. For example, internalOrder
            // 2 reads mes_2, while 85 falls outside 0 to 79 and yields NULL, which MIN ignores.
            // Because every join is inner, a visit with no matching fact produces no row at all,
            // rather than an empty string.
            return driver.executeQuery(
                identifier = null,
                sql = """
                |SELECT scheduledVisitId, IFNULL(DATE(minDateValue), '')
                |FROM (
                |    SELECT
                |    MIN(
                |        CASE BrameTor.internalOrder
                |        WHEN 0 THEN Fact.mes_0
                |        WHEN 1 THEN Fact.mes_1
                |        WHEN 2 THEN Fact.mes_2
                |        WHEN 3 THEN Fact.mes_3
                |        WHEN 4 THEN Fact.mes_4
                |        WHEN 5 THEN Fact.mes_5
                |        WHEN 6 THEN Fact.mes_6
                |        WHEN 7 THEN Fact.mes_7
                |        WHEN 8 THEN Fact.mes_8
                |        WHEN 9 THEN Fact.mes_9
                |        WHEN 10 THEN Fact.mes_10
                |        WHEN 11 THEN Fact.mes_11
                |        WHEN 12 THEN Fact.mes_12
                |        WHEN 13 THEN Fact.mes_13
                |        WHEN 14 THEN Fact.mes_14
                |        WHEN 15 THEN Fact.mes_15
                |        WHEN 16 THEN Fact.mes_16
                |        WHEN 17 THEN Fact.mes_17
                |        WHEN 18 THEN Fact.mes_18
                |        WHEN 19 THEN Fact.mes_19
                |        WHEN 20 THEN Fact.mes_20
                |        WHEN 21 THEN Fact.mes_21
                |        WHEN 22 THEN Fact.mes_22
                |        WHEN 23 THEN Fact.mes_23
                |        WHEN 24 THEN Fact.mes_24
                |        WHEN 25 THEN Fact.mes_25
                |        WHEN 26 THEN Fact.mes_26
                |        WHEN 27 THEN Fact.mes_27
                |        WHEN 28 THEN Fact.mes_28
                |        WHEN 29 THEN Fact.mes_29
                |        WHEN 30 THEN Fact.mes_30
                |        WHEN 31 THEN Fact.mes_31
                |        WHEN 32 THEN Fact.mes_32
                |        WHEN 33 THEN Fact.mes_33
                |        WHEN 34 THEN Fact.mes_34
                |        WHEN 35 THEN Fact.mes_35
                |        WHEN 36 THEN Fact.mes_36
                |        WHEN 37 THEN Fact.mes_37
                |        WHEN 38 THEN Fact.mes_38
                |        WHEN 39 THEN Fact.mes_39
                |        WHEN 40 THEN Fact.mes_40
                |        WHEN 41 THEN Fact.mes_41
                |        WHEN 42 THEN Fact.mes_42
                |        WHEN 43 THEN Fact.mes_43
                |        WHEN 44 THEN Fact.mes_44
                |        WHEN 45 THEN Fact.mes_45
                |        WHEN 46 THEN Fact.mes_46
                |        WHEN 47 THEN Fact.mes_47
                |        WHEN 48 THEN Fact.mes_48
                |        WHEN 49 THEN Fact.mes_49
                |        WHEN 50 THEN Fact.mes_50
                |        WHEN 51 THEN Fact.mes_51
                |        WHEN 52 THEN Fact.mes_52
                |        WHEN 53 THEN Fact.mes_53
                |        WHEN 54 THEN Fact.mes_54
                |        WHEN 55 THEN Fact.mes_55
                |        WHEN 56 THEN Fact.mes_56
                |        WHEN 57 THEN Fact.mes_57
                |        WHEN 58 THEN Fact.mes_58
                |        WHEN 59 THEN Fact.mes_59
                |        WHEN 60 THEN Fact.mes_60
                |        WHEN 61 THEN Fact.mes_61
                |        WHEN 62 THEN Fact.mes_62
                |        WHEN 63 THEN Fact.mes_63
                |        WHEN 64 THEN Fact.mes_64
                |        WHEN 65 THEN Fact.mes_65
                |        WHEN 66 THEN Fact.mes_66
                |        WHEN 67 THEN Fact.mes_67
                |        WHEN 68 THEN Fact.mes_68
                |        WHEN 69 THEN Fact.mes_69
                |        WHEN 70 THEN Fact.mes_70
                |        WHEN 71 THEN Fact.mes_71
                |        WHEN 72 THEN Fact.mes_72
                |        WHEN 73 THEN Fact.mes_73
                |        WHEN 74 THEN Fact.mes_74
                |        WHEN 75 THEN Fact.mes_75
                |        WHEN 76 THEN Fact.mes_76
                |        WHEN 77 THEN Fact.mes_77
                |        WHEN 78 THEN Fact.mes_78
                |        WHEN 79 THEN Fact.mes_79
                |    END
                |    ) AS minDateValue,
                |    ScheduledVisit.id AS scheduledVisitId
                |    FROM ScheduledVisit
                |    JOIN ScheduledVisitObservation ON ScheduledVisitObservation.scheduledVisitId = ScheduledVisit.id
                |    JOIN BrameTor ON BrameTor.id = ScheduledVisitObservation.brameTorId AND BrameTor.type = 'date' AND BrameTor.shouldBeUsedForPlantingDate = 1
                |    JOIN Dataset ON Dataset.id = BrameTor.datasetId
                |    JOIN Visit ON Visit.scheduledVisitId = ScheduledVisit.id AND Visit.siteId IS NULL
                |    JOIN Fact ON Fact.visitId = Visit.id AND Fact.datasetId = Dataset.id AND Fact.isDeleted = 0
                |    WHERE ScheduledVisit.trialId IN $trialIdsIndexes
                |    GROUP BY ScheduledVisit.id
                |)
                |WHERE scheduledVisitId IS NOT NULL
                """.trimMargin(),
                mapper = mapper,
                parameters = trialIds.size,
            ) {
                // The collection fills only the IN list, so parameters equals the collection size.
                trialIds.forEachIndexed { index, trialId ->
                    bindLong(index, scheduledVisitAdapter.trialIdAdapter.encode(trialId))
                }
            }
        }

        /**
         * Listens on the six tables the SQL reads, so a change to facts or visits re-runs this
         * query.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener(
                "BrameTor", "Fact", "ScheduledVisit", "ScheduledVisitObservation", "Dataset", "Visit",
                listener = listener,
            )
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(
                "BrameTor", "Fact", "ScheduledVisit", "ScheduledVisitObservation", "Dataset", "Visit",
                listener = listener,
            )
        }

        override fun toString(): String = "ScheduledVisit.sq:getScheduledVisitActualDate"
    }

    /**
     * Applies the permission rule. If StaffPermission is empty, every visit of the listed trials
     * is returned. Otherwise a visit needs a permission row for its trial that is either
     * trial-wide (NULL scheduledVisitId) or names that visit. Example: rows (trial 5, NULL) and
     * (trial 7, visit 12) return all visits of trial 5, only visit 12 of trial 7, and none of
     * trial 9.
     */
    private inner class PermissionQuery<out T : Any>(
        private val trialIds: Collection<Int>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val trialIdsIndexes = createArguments(count = trialIds.size)
            // Results are sorted by `order`, with id breaking ties, so visits with equal order
            // still come back in a stable sequence.
            return driver.executeQuery(
                identifier = null,
                sql = """
                |SELECT DISTINCT ScheduledVisit.* FROM ScheduledVisit
                |WHERE (
                |    NOT EXISTS (SELECT 1 FROM StaffPermission)
                |    OR EXISTS (
                |        SELECT 1 FROM StaffPermission
                |        WHERE StaffPermission.trialId = ScheduledVisit.trialId
                |        AND (StaffPermission.scheduledVisitId IS NULL OR StaffPermission.scheduledVisitId = ScheduledVisit.id)
                |    )
                |) AND ScheduledVisit.trialId IN $trialIdsIndexes
                |ORDER BY ScheduledVisit.`order`, ScheduledVisit.id
                """.trimMargin(),
                mapper = mapper,
                parameters = trialIds.size,
            ) {
                trialIds.forEachIndexed { index, trialId ->
                    bindLong(index, scheduledVisitAdapter.trialIdAdapter.encode(trialId))
                }
            }
        }

        /**
         * Listens on StaffPermission as well, so granting or removing a permission re-runs the
         * query.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener(
                "ScheduledVisit", "StaffPermission",
                listener = listener,
            )
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(
                "ScheduledVisit", "StaffPermission",
                listener = listener,
            )
        }

        override fun toString(): String = "ScheduledVisit.sq:getScheduledVisitsWithPermission"
    }

    /**
     * Applies the same permission rule as PermissionQuery. It also requires an observation whose
     * BrameTor's dataset has a DatasetDimensionMeta row for a DimensionMeta with slug 'site',
     * flagged shouldBeUsedForPlot or isRequired. There is no ORDER BY, so the row order is not
     * fixed by the SQL.
     */
    private inner class UserVisitsQuery<out T : Any>(
        private val trialIds: Collection<Int>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val trialIdsIndexes = createArguments(count = trialIds.size)
            return driver.executeQuery(
                identifier = null,
                sql = """
                |SELECT * FROM ScheduledVisit
                |WHERE (
                |    NOT EXISTS (SELECT 1 FROM StaffPermission)
                |    OR EXISTS (
                |        SELECT 1 FROM StaffPermission
                |        WHERE StaffPermission.trialId = ScheduledVisit.trialId
                |        AND (StaffPermission.scheduledVisitId IS NULL OR StaffPermission.scheduledVisitId = ScheduledVisit.id)
                |    )
                |) AND EXISTS (
                |    SELECT 1 FROM ScheduledVisitObservation
                |    JOIN BrameTor ON BrameTor.id = ScheduledVisitObservation.brameTorId
                |    JOIN DatasetDimensionMeta ON DatasetDimensionMeta.datasetId = BrameTor.datasetId
                |    WHERE ScheduledVisitObservation.scheduledVisitId = ScheduledVisit.id
                |    AND (DatasetDimensionMeta.shouldBeUsedForPlot = 1 OR DatasetDimensionMeta.isRequired = 1)
                |    AND DatasetDimensionMeta.dimensionMetaId IN (
                |        SELECT id FROM DimensionMeta WHERE slug = 'site'
                |    )
                |) AND ScheduledVisit.trialId IN $trialIdsIndexes
                """.trimMargin(),
                mapper = mapper,
                parameters = trialIds.size,
            ) {
                trialIds.forEachIndexed { index, trialId ->
                    bindLong(index, scheduledVisitAdapter.trialIdAdapter.encode(trialId))
                }
            }
        }

        /**
         * Lists all six tables the SQL reads, including those used only inside the EXISTS
         * subqueries.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener(
                "ScheduledVisit", "StaffPermission", "ScheduledVisitObservation", "BrameTor", "DatasetDimensionMeta", "DimensionMeta",
                listener = listener,
            )
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(
                "ScheduledVisit", "StaffPermission", "ScheduledVisitObservation", "BrameTor", "DatasetDimensionMeta", "DimensionMeta",
                listener = listener,
            )
        }

        override fun toString(): String = "ScheduledVisit.sq:getUserScheduledVisitsForTrials"
    }

    /**
     * Counts the undeleted visits per scheduled visit and site. The LEFT JOIN keeps scheduled
     * visits with no visits; for those COUNT(Visit.id) is 0, because COUNT skips NULL. A scheduled
     * visit whose visits are all deleted has no surviving joined row and is left out by the WHERE.
     */
    private inner class VisitCountQuery<out T : Any>(
        private val trialIds: Collection<Int>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val trialIdsIndexes = createArguments(count = trialIds.size)
            // Example: scheduled visit 4 with two live visits at site S and one live visit without
            // a site gives (4, S, min, 2) and (4, NULL, min, 1). Scheduled visit 6 with no visits
            // gives (6, NULL, min, 0). minVisitsCount is a bare column but has one value per
            // ScheduledVisit.id group.
            return driver.executeQuery(
                identifier = null,
                sql = """
                |SELECT ScheduledVisit.id, Visit.siteId, minVisitsCount, COUNT(Visit.id) FROM ScheduledVisit
                |LEFT JOIN Visit ON Visit.scheduledVisitId = ScheduledVisit.id
                |WHERE ScheduledVisit.trialId IN $trialIdsIndexes
                |AND (Visit.id IS NULL OR Visit.isDeleted = 0)
                |GROUP BY ScheduledVisit.id, Visit.siteId
                """.trimMargin(),
                mapper = mapper,
                parameters = trialIds.size,
            ) {
                trialIds.forEachIndexed { index, trialId ->
                    bindLong(index, scheduledVisitAdapter.trialIdAdapter.encode(trialId))
                }
            }
        }

        /**
         * Listens on both tables, so adding, deleting or soft-deleting a Visit updates the counts.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener(
                "ScheduledVisit", "Visit",
                listener = listener,
            )
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(
                "ScheduledVisit", "Visit",
                listener = listener,
            )
        }

        override fun toString(): String = "ScheduledVisit.sq:getVisitCountForTrials"
    }
}
