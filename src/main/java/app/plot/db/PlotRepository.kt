/*
 * Stores and queries plot rows in one SQLite table through a SQLDelight driver, with up to 64
 * dimension values kept in flat columns dim_0 to dim_63, one per dimension order. Each method
 * writes its SQL text at call time, splicing in column names built from dimension orders, and
 * binds values as positional parameters whose indexes must follow the placeholder order in that
 * text. The shared column list fixes the positions the readers rely on: fifteen fixed columns at 0
 * to 14, the dimensions at 15 to 78 and the timestamp at 79. Readers turn rows into sync request
 * models, PlotModel or TrialPlot objects, counts or distinct values, while one method copies plots
 * under a new site value and another upserts whole plots.
 */
package app.plot.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.core.SqlClauses
import app.core.sortByKey
import app.core.BooleanUtils
import app.chart.DatasetWithDetails
import app.api.requests.DatasetSiteKey
import app.inappmessaging.storage.TrialPlot
import app.inappmessaging.storage.TrialPlotDimension
import app.plot.filter.OverviewFilterModel
import app.plot.filter.PlotOrder
import app.models.EntryDimensionModel
import app.models.SyncState
import app.models.PlotModel
import app.models.DatasetDimensionMetaModel
import app.sync5.SyncDataRequestPlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestPlotAPIModel
import app.trial4.MinimalPlotKey
import app.repository2.SessionRepository
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import kotlinx.datetime.Clock

/**
 * Repository over the plot table that answers the SessionRepository calls with raw SQL on the
 * given driver; the information provider is only handed on to the overview filter when it builds
 * its WHERE clauses. Every dimension order or plot index spliced into a column name must lie in 0
 * until MAX_DIMENSIONS, or the SQL names a column the table lacks.
 */
class PlotRepository(
    private val databaseInformationProvider: DatabaseInformationProvider,
    private val driver: SqlDriver
): SessionRepository {

    private val tableName = "plot"
    /**
     * Yields "dim_0, dim_1, ..., dim_63", the same order the readers use when they read dimension
     * k at column 15 + k.
     */
    private val dimensionColumns = (0 until MAX_DIMENSIONS).joinToString(", ") { "dim_$it" }
    /**
     * Column order here is shared by the SELECT readers, the upsert and the copy in updateSession:
     * id is 0, datasetId is 14, dim_0 is 15 and timestamp is 79 (80 columns in all).
     */
    private val plotColumns = """
        id,
        name,
        number,
        length,
        columnPosition,
        rowPosition,
        state,
        hasCustomName,
        isCustomerPlot,
        isDeleted,
        historyId,
        referenceDimensionId,
        treatmentId,
        trialId,
        datasetId,
        $dimensionColumns,
        timestamp
    """.trimIndent()

    /**
     * Returns the plots of one trial that are waiting to be sent, as request models; only rows in
     * the PREPARING_FOR_SYNC state are selected.
     */
    override fun getSession(trialId: Int): List<SyncTrialRequestPlotAPIModel> {
        // A fixed identifier lets the driver cache the prepared statement; the queries whose text
        // varies with their inputs pass null instead.
        return driver.executeQuery(
            identifier = 1002,
            sql = """
            SELECT
            $plotColumns
            FROM PLOT 
            WHERE $tableName.state = ?
            AND $tableName.trialId = ?
        """.trimIndent(),
            mapper = { cursor ->
                val plots = mutableListOf<SyncTrialRequestPlotAPIModel>()
                while (cursor.next().value == true) {
                    // Null dimension columns are skipped, so the list keeps the non-null values in
                    // column order but not their positions; dim_0 = "a", dim_1 null, dim_2 = "b"
                    // gives ["a", "b"].
                    val dimensions = mutableListOf<String>()
                    for (i in 0 until MAX_DIMENSIONS) {
                        cursor.getString(15 + i)?.let { dimensions.add(it) }
                    }
                    // Integer flags are stored as 0 or 1; a NULL flag compares unequal to 1L and
                    // becomes false, and a NULL name, number, length or trial id becomes the empty
                    // string or zero.
                    plots.add(
                        SyncTrialRequestPlotAPIModel(
                            cursor.getString(0) ?: "", // id
                            cursor.getString(11), // referenceDimensionId
                            cursor.getString(1) ?: "", // name
                            cursor.getLong(7) == 1L, // hasCustomName
                            cursor.getLong(2)?.toInt() ?: 0, // number
                            cursor.getLong(4)?.toInt(), // columnPosition
                            cursor.getLong(5)?.toInt(), // rowPosition
                            cursor.getLong(9) == 1L, // isDeleted
                            cursor.getString(10), // historyId
                            cursor.getLong(8) == 1L, // isCustomerPlot
                            cursor.getLong(3)?.toInt() ?: 0, // length
                            dimensions,
                            cursor.getString(13) ?: "", // trialId
                            cursor.getString(12)?.toInt() // treatmentId
                        )
                    )
                }
                QueryResult.Value(plots.toList())
            },
            parameters = 2,

            binders = {
                bindString(0, SyncState.PREPARING_FOR_SYNC.apiValue)
                bindLong(1, trialId.toLong())
            }
        ).value
    }


    /**
     * Same mapping as getSession but over every trial, selecting all plots in the
     * PREPARING_FOR_SYNC state.
     */
    override fun getAllSessions(): List<SyncDataRequestPlotAPIModel> {
        return driver.executeQuery(
            identifier = 1001,
            sql = """
            SELECT
            $plotColumns
            FROM PLOT 
            WHERE $tableName.state = ? 
        """.trimIndent(),
            mapper = { cursor ->
                val plots = mutableListOf<SyncDataRequestPlotAPIModel>()
                while (cursor.next().value == true) {
                    // As in getSession, null dimension columns drop out and the remaining values
                    // keep their column order.
                    val dimensions = mutableListOf<String>()
                    for (i in 0 until MAX_DIMENSIONS) {
                        cursor.getString(15 + i)?.let { dimensions.add(it) }
                    }
                    plots.add(
                        SyncDataRequestPlotAPIModel(
                            cursor.getString(0) ?: "", // id
                            cursor.getString(11), // referenceDimensionId
                            cursor.getString(1) ?: "", // name
                            cursor.getLong(7) == 1L, // hasCustomName
                            cursor.getLong(2)?.toInt() ?: 0, // number
                            cursor.getLong(4)?.toInt(), // columnPosition
                            cursor.getLong(5)?.toInt(), // rowPosition
                            cursor.getLong(9) == 1L, // isDeleted
                            cursor.getString(10), // historyId
                            cursor.getLong(8) == 1L, // isCustomerPlot
                            cursor.getLong(3)?.toInt() ?: 0, // length
                            dimensions,
                            cursor.getString(13) ?: "", // trialId
                            cursor.getString(12)?.toInt() // treatmentId
                        )
                    )
                }
                QueryResult.Value(plots.toList())
            },
            parameters = 1,

            binders = {
                bindString(0, SyncState.PREPARING_FOR_SYNC.apiValue)
            }
            ).value
    }

    /**
     * Groups the dimension tuple and reference dimension of every non-deleted plot by trial id,
     * one MinimalPlotKey per plot; duplicate tuples are kept, not merged.
     */
    override fun getSessionSummary(): Map<Int, List<MinimalPlotKey>> {
        val uniqueDimensionsQuery = """
            SELECT 
            $tableName.trialId,
            $tableName.referenceDimensionId,
            $dimensionColumns
            FROM $tableName
            WHERE $tableName.isDeleted = 0
        """.trimIndent()


        // The text of this query never changes, so it carries a fixed statement identifier like
        // the other two fixed queries.
        val referencesPerTrial = driver.executeQuery(
            identifier = 1003,
            sql = uniqueDimensionsQuery,
            parameters = 0, // No placeholders, so no binding required
            mapper = { cursor ->
                val result = mutableMapOf<Int, MutableList<MinimalPlotKey>>()
                while (cursor.next().value == true) {
                    // A NULL trial id is filed under key 0.
                    val trialId = cursor.getLong(0)?.toInt() ?: 0
                    val referenceDimensionId = cursor.getString(1)
                    val dimensions = mutableListOf<String>()
                    for (i in 0 until MAX_DIMENSIONS) {
                        // Dimensions start at column 2 here because only trialId and
                        // referenceDimensionId come before them in this SELECT.
                        cursor.getString(2 + i)?.let { dimensions.add(it) }
                    }
                    result.getOrPut(trialId) { mutableListOf() }
                        .add(MinimalPlotKey(dimensions.toList(), referenceDimensionId))
                }
                QueryResult.Value(result.toMap())
            }
        ).value


        return referencesPerTrial.toMap()
    }

    /**
     * Writes each plot with INSERT OR REPLACE, so a plot whose id already exists has its row
     * replaced and a new id gets a new row; each plot is its own statement.
     */
    override fun deleteSessions(plots: Collection<PlotModel>) {
        // The inclusive range 0..MAX_DIMENSIONS + 15 yields 80 placeholders, one per column of
        // plotColumns, matching parameters = MAX_DIMENSIONS + 16.
        val columnPlaceholders = (0..MAX_DIMENSIONS + 15).joinToString(", ") { "?" }

        val insertQuery = """
            INSERT OR REPLACE INTO $tableName (
                $plotColumns
            ) VALUES (
                $columnPlaceholders
            )
        """.trimIndent()



        // Maps dimension order to dimension id; when two dimensions share an order the later one
        // wins, and orders with no dimension bind NULL in the loop below.
        plots.forEach { plot ->
            val dimensionValues =
                plot.dimensions
                .map { it.order to it.dimensionId }
                .toMap()




            // Bind indexes 0 to 14 follow the fixed columns of plotColumns, 15 + order holds each
            // dimension, and the last index holds the write time as an ISO-8601 instant string.
            driver.execute(
                identifier = null,
                sql = insertQuery,
                parameters = MAX_DIMENSIONS + 16,
                binders = {
                    bindString(0, plot.id) // id
                    bindString(1, plot.name) // name
                    bindLong(2, plot.number.toLong()) // number
                    bindLong(3, plot.length.toLong()) // length
                    bindLong(4, plot.columnPosition?.toLong()) // columnPosition
                    bindLong(5, plot.rowPosition?.toLong()) // rowPosition
                    bindString(6, plot.state.apiValue) // state
                    bindLong(7, BooleanUtils.toLong(plot.hasCustomName)) // hasCustomName
                    bindLong(8, BooleanUtils.toLong(plot.isCustomerPlot)) // isCustomerPlot
                    bindLong(9, BooleanUtils.toLong(plot.isDeleted)) // isDeleted
                    bindString(10, plot.historyId) // historyId
                    bindString(11, plot.referenceDimensionId) // referenceDimensionId
                    bindString(12, plot.treatmentId) // treatmentId
                    bindLong(13, plot.trialId.toLong()) // trialId
                    bindLong(14, plot.datasetId.toLong()) // datasetId

                    for (i in 0 until MAX_DIMENSIONS) {
                        // Example: a plot with dimensions of orders 0 and 3 binds dim_0 at index
                        // 15 and dim_3 at index 18, and NULL at every other dimension index.
                        bindString(i + 15, dimensionValues[i])
                    }
                    bindString((15 + MAX_DIMENSIONS), Clock.System.now().toString()) // timestamp
                }
            )
        }
    }

    /**
     * Counts non-deleted plots whose column dim_plotIndex equals siteId and that escape the
     * exclusion lists; the trialId argument is bound against the datasetId column. The single
     * COUNT row is summed, so the result is that count.
     */
    override fun insertSession(
        trialId: Int,
        siteId: String,
        plotIndex: Int,
        dimensionsToExclude: Map<Int, List<String>>
    ): Int {
        val sortedDimensions = dimensionsToExclude.sortByKey()
        // The clauses are joined with OR, so a plot is counted when at least one listed column
        // holds a value outside its list. Example: {3: ["a", "b"], 1: ["c"]} gives "(dim_1 NOT IN
        // (?) OR dim_3 NOT IN (?, ?))".
        val where =
            sortedDimensions.entries.map { "dim_${it.key} NOT IN (${(it.value).joinToString(", ") { "?" }})" }
                .joinToString(" OR ", "(", ")")
        val query = """
            SELECT COUNT(*)
            FROM $tableName
            WHERE $tableName.datasetId = ? 
            AND $tableName.isDeleted = 0
            AND $tableName.dim_$plotIndex = ?
            ${if (sortedDimensions.isNotEmpty()) "AND $where" else ""}
        """.trimIndent()

        // The parameter count is 2 plus the total length of all exclusion lists; with the example
        // above that is 5.
        return driver.executeQuery(
            identifier = null,
            sql = query,
            parameters = 2 + dimensionsToExclude.map { it.value.size }.sum(),
            binders = {
                bindLong(0, trialId.toLong())
                bindString(1, siteId)
                for ((index, value) in sortedDimensions.values.flatten().withIndex()) {
                    // Values bind from index 2 in the sorted key order used to build the clause,
                    // so the example binds "c", "a", "b" at indexes 2, 3 and 4.
                    bindString(index + 2, value)
                }
            },
            mapper = { cursor ->
                val result = mutableListOf<Int>()
                while (cursor.next().value == true) {
                    cursor.getLong(0)?.toInt()?.let { result.add(it) }
                }
                QueryResult.Value(result.toList())
            }
        ).value.sum()
    }

    /**
     * Returns the distinct values found in column dim_plotIndex among non-deleted plots of the
     * trial that share the template's reference dimension and all of its dimension values.
     */
    override fun loadSessions(trialId: Int, plotIndex: Int, templatePlot: PlotModel): Collection<String> {
        // Each template dimension adds "plot.dim_<order> = ?"; a template with no dimensions adds
        // no filter, and the dimension ids then bind from index 2 in the same list order.
        val dimensionFilter =
        templatePlot.dimensions.joinToString(" AND ") { value ->
            "$tableName.dim_${value.order} = ?"
        }
        val query = """
            SELECT DISTINCT $tableName.dim_$plotIndex
            FROM $tableName
            WHERE $tableName.trialId = ?
            AND $tableName.isDeleted = 0
            AND $tableName.referenceDimensionId = ?
            ${if(dimensionFilter.isNotBlank())"AND $dimensionFilter" else ""}
        """.trimIndent()

        return driver.executeQuery(
            identifier = null,
            sql = query,
            parameters = 2 + templatePlot.dimensions.size,
            binders = {
                bindLong(0, trialId.toLong())
                bindString(1, templatePlot.referenceDimensionId)
                for ((index, value) in templatePlot.dimensions.withIndex()) {
                    bindString(index + 2, value.dimensionId)
                }
            },
            mapper = { cursor ->
                val result = mutableListOf<String>()
                while (cursor.next().value == true) {
                    // A NULL dim_plotIndex value is left out of the result.
                    cursor.getString(0)?.let { result.add(it) }
                }
                QueryResult.Value(result.toList())
            }
        ).value
    }

    /**
     * Lists the distinct values of column dim_plotIndex among the trial's non-deleted plots,
     * leaving out rows where that value equals the reference dimension id.
     */
    override fun getSessionRange(trialId: Int, plotIndex: Int): Collection<String> {
        val columnName = "dim_$plotIndex"
        // Under SQL comparison rules a NULL on either side of != is not true, so rows with a NULL
        // reference id or a NULL dim_plotIndex are excluded as well.
        val query = """
            SELECT DISTINCT $tableName.$columnName
            FROM $tableName
            WHERE $tableName.trialId = ?
            AND $tableName.isDeleted = 0
            AND $tableName.referenceDimensionId != $tableName.$columnName
        """.trimIndent()

        return driver.executeQuery(
            identifier = null,
            sql = query,
            parameters = 1,
            binders = {
                bindLong(0, trialId.toLong())
            },
            mapper = { cursor ->
                val result = mutableListOf<String>()
                while (cursor.next().value == true) {
                    cursor.getString(0)?.let { result.add(it) }
                }
                QueryResult.Value(result.toList())
            }
        ).value
    }

    /**
     * Copies every non-deleted, non-customer plot of the trial whose dim_plotIndex equals
     * sourceSiteId into new rows that carry newSiteId in that column, in the DRAFT state, with a
     * fresh random id, history id and current timestamp.
     */
    override fun updateSession(trialId: Int, plotIndex: Int, sourceSiteId: String, newSiteId: String) {
        // The copied plots take the new site id (bound as a parameter) in the plot's site column
        val dimensionPlaceholders = (0 until MAX_DIMENSIONS).joinToString(", ") {
            // Only the column at plotIndex becomes a placeholder; every other dimension column is
            // copied from the source row by name.
            if (it == plotIndex) "?" else "dim_$it"
        }
        // The new id is 32 random hex characters, and the history id is random hex in 8-4-4-4-12
        // groups; the timestamp is the current UTC time to the millisecond.
        val query = """
            INSERT INTO $tableName (
            $plotColumns
            )
            SELECT 
            LOWER(HEX(RANDOMBLOB(16))),
            name,
            number,
            length,
            columnPosition,
            rowPosition,
            ?,
            hasCustomName,
            isCustomerPlot,
            isDeleted,
            LOWER(HEX(RANDOMBLOB(4))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(6))),
            referenceDimensionId,
            treatmentId,
            trialId,
            datasetId,
            $dimensionPlaceholders,
            strftime('%Y-%m-%dT%H:%M:%fZ', 'now')
            FROM $tableName
            WHERE $tableName.trialId = ? 
            AND $tableName.isDeleted = 0 
            AND $tableName.isCustomerPlot = 0
            AND $tableName.dim_$plotIndex = ?
        """.trimIndent()

        // Bind indexes follow placeholder order in the text: the state in the SELECT list, then
        // the site placeholder in the dimension list, then the two WHERE values.
        driver.execute(
            identifier = null,
            sql = query,
            parameters = 4,
            binders = {
                bindString(0, SyncState.DRAFT.apiValue)
                bindString(1, newSiteId)
                bindLong(2, trialId.toLong())
                bindString(3, sourceSiteId)
            }
        )

    }

    /**
     * Counts non-deleted plots matching every order-to-value filter; the trialId argument is bound
     * against the datasetId column, and an empty filter map counts every non-deleted plot with
     * that dataset id.
     */
    override fun countSessions(trialId: Int, dimensionsOrderToValueFilters: Map<Int, String>): Int {
        val sortedDimensions = dimensionsOrderToValueFilters.sortByKey()

        val where = sortedDimensions.entries.joinToString(" AND "){
            dimension -> "dim_${dimension.key} = ?"
        }

        // The filter values bind from index 1 in the same sorted order used to write the "dim_k =
        // ?" terms, so the text and the bindings line up.
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT COUNT(*)
            FROM $tableName
            WHERE $tableName.datasetId = ? 
            AND $tableName.isDeleted = 0
            ${if(where.isNotEmpty()) "AND $where" else ""}
        """.trimIndent(),
            parameters = 1 + dimensionsOrderToValueFilters.size,
            binders = {
                bindLong(0, trialId.toLong())
                for ((index, dimension) in sortedDimensions.values.withIndex()) {
                    bindString(index + 1, dimension)
                }
            },
            mapper = { cursor ->
                val count = if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L
                QueryResult.Value(count)
            }
        ).value.toInt()
    }


    /**
     * Returns the next column position and plot number for a new plot in the template's row: one
     * past the largest values in use, or 1 and 0 when the row has no plots.
     */
    override fun createSessionResult(
        datasetWithDetails: DatasetWithDetails,
        templatePlot: PlotModel
    ): Pair<Int, Int> {
        // siteOrder is the order of the first plot mapping whose meta is a site (as PlotDao.addPlot
        // looks among the plot dimension metas). Null means no site filter and one fewer parameter.
        val siteOrder = datasetWithDetails.datasetDimensionMetaToDimensionMetas.find {
            // Only mappings flagged for plot use qualify, and the first one whose meta is a site
            // supplies the order.
            it.second.isSite && it.first.shouldBeUsedForPlot
        }?.first?.order

        val siteQuery = if (siteOrder != null) {
            "AND $tableName.dim_$siteOrder = ?"
        } else {
            ""
        }

        // Parameter count: trial id and row position, plus the site value when a site order was
        // found.
        val dimensionFilter = if (siteOrder != null) 3 else 2

        // Example: non-deleted plots in the row with column positions 1, 2 and 5 and numbers 10
        // and 11 give (6, 12). Aggregates without GROUP BY always return one row, and COALESCE
        // keeps both values non-null for the non-null assertions in the mapper. A null row
        // position matches no row under SQL equality, so it yields (1, 0).
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT COALESCE(MAX(columnPosition), 0) + 1 AS columnPosition, COALESCE(MAX(number), -1) + 1 AS number
            FROM Plot
            WHERE isDeleted = 0 AND trialId = ? AND rowPosition = ? $siteQuery
        """.trimIndent(),
            parameters = dimensionFilter,
            binders = {
                bindLong(0,  templatePlot.trialId.toLong())
                bindLong(1, templatePlot.rowPosition?.toLong())
                if(siteOrder != null){
                    // The template's dimension of that order.
                    bindString(2, templatePlot.dimensions.first { it.order == siteOrder }.dimensionId)
                }
            },
            mapper = { cursor ->
                cursor.next()
                QueryResult.Value(
                    Pair(cursor.getLong(0)!!.toInt(), cursor.getLong(1)!!.toInt())
                )
            }
        ).value
    }

    /**
     * Loads every non-deleted plot of the trial, narrowed to rows whose dim_plotIndex equals the
     * given value when one is passed, and maps them through readPlotsFromCursor.
     */
    override fun getSessionsPage(
        trialId: Int,
        plotIndex: Int,
        orderToDimensionMetaIds: Map<Int, Int>,
        referenceDimensionMetaIds: String?
    ): List<PlotModel> {
        val columnName = "dim_$plotIndex"

        val referenceDimensionQuery = if (referenceDimensionMetaIds != null) {
            "AND $tableName.$columnName = ? "
        } else {
            ""
        }

        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT $plotColumns
            FROM $tableName
            WHERE $tableName.trialId = ? 
            AND $tableName.isDeleted = 0
            $referenceDimensionQuery
        """.trimIndent(),
            parameters = if (referenceDimensionMetaIds != null) 2 else 1,
            binders = {
                bindLong(0, trialId.toLong())
                if(referenceDimensionMetaIds != null) {
                    bindString(1, referenceDimensionMetaIds)
                }
            },
            mapper = { cursor ->
                QueryResult.Value(readPlotsFromCursor(cursor, orderToDimensionMetaIds))
            },
        ).value
    }

    /**
     * Builds the overview list of a trial: each non-deleted plot joined with its treatment, its
     * reference dimension and one dimension row per mapped dimension column, narrowed by the
     * overview filter and ordered by walking order or title.
     */
    override fun syncSessions(
        plotDatasetDetails: DatasetWithDetails,
        visibleDatasetDimensionMetas: List<DatasetDimensionMetaModel>,
        filter: OverviewFilterModel,
        shouldLoadDatasetDetails: Boolean,
        fillReferenceId: String?,
        trialId: Int
    ): List<TrialPlot> {

        // Each visible dimension adds five select expressions: the joined dimension id, its meta
        // id and order as literals, and its name and anonymized code; the alias must match one of
        // the joins built below.
        val syncProperties = buildList {
            visibleDatasetDimensionMetas.forEach { dim ->
                val alias = "d${dim.id}"
                add("""
        $alias.id, 
        ${dim.dimensionMetaId}, 
        ${dim.order}, 
        $alias.name, 
        $alias.anonymizedCode""".trimIndent())
            }
        }


        // The filter supplies clause strings and parameter lists; the binders below assume the
        // clause placeholders appear in name, dimension, row, column order and that the location
        // parameters hold the row values followed by the column values.
        val filterQueryClauseAndParams =
            filter.buildWhereClauses(databaseInformationProvider, tableName, shouldLoadDatasetDetails, plotDatasetDetails, fillReferenceId)


        // Join the dimension table once per mapped dimension column
        val groupByDimensionConditions = buildList {
            plotDatasetDetails.datasetDimensionMetaToDimensionMetas.forEach {
                val dim = it.first
                // Each dimension mapping joins the dimension table by its internal order column
                // under the alias "d<id>", the alias the select list uses.
                val joinColumn = "$tableName.dim_${dim.internalOrder}"

                add(SqlClauses.joinClause(
                    "dimension",
                    listOf("id" to joinColumn),
                    "d${dim.id}"
                ))
            }
        }

        val referenceJoin = SqlClauses.joinClause(
            "dimension",
            listOf("id" to "referenceDimensionId"),
            "refDim"
        )


        val treatmentJoin = SqlClauses.joinClause(
            "treatment",
            listOf("id" to "treatmentId"),
        )

        // Title order sorts by plotTitle, which is the stored name or, when that name is empty,
        // the plot number.
        val order = when(filter.plotOrder){
            PlotOrder.WALKING_ORDER -> "$tableName.number"
            else -> "plotTitle"
        }


        // Name and dimension clauses are ANDed, while the row and column clauses are each ORed
        // inside parentheses, so a plot matches when it is in any selected row and any selected
        // column.
        val plotNameFilter = if(filterQueryClauseAndParams.plotNameFilterClause.isNullOrEmpty())
            ""
        else
            "AND ${filterQueryClauseAndParams.plotNameFilterClause.joinToString(" AND ")}"

        val dimensionFilter = if(filterQueryClauseAndParams.dimensionFilterClause.isNullOrEmpty())
            ""
        else
            "AND ${filterQueryClauseAndParams.dimensionFilterClause.joinToString(" AND ")}"

        val rowFilter = if(filterQueryClauseAndParams.rowFilterClause.isNullOrEmpty())
            ""
        else
            "AND (${filterQueryClauseAndParams.rowFilterClause.joinToString(" OR ")})"

        val columnFilter = if(filterQueryClauseAndParams.columnFilterClause.isNullOrEmpty())
            ""
        else
            "AND (${filterQueryClauseAndParams.columnFilterClause.joinToString(" OR ")})"

        // Columns 0 to 10 are fixed plot fields, the visible dimension fields follow, and the
        // treatment and reference names close the row.
        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT
            $tableName.id,
            CASE WHEN $tableName.name = '' THEN $tableName.number ELSE $tableName.name END AS plotTitle,
            $tableName.number,
            $tableName.length,
            $tableName.columnPosition,
            $tableName.rowPosition,
            $tableName.hasCustomName,
            $tableName.isCustomerPlot,
            $tableName.referenceDimensionId,
            $tableName.treatmentId,
            $tableName.datasetId,
            ${syncProperties.joinToString("") { "$it, " }}
            treatment.name,
            refDim.name
            FROM $tableName
            LEFT $referenceJoin
            LEFT $treatmentJoin
            ${groupByDimensionConditions.joinToString(" ")}
            WHERE $tableName.trialId = ? 
            AND $tableName.isDeleted = 0
            $plotNameFilter
            $dimensionFilter
            $rowFilter
            $columnFilter
            ORDER BY $order
        """.trimIndent(),
            parameters = 1 + filterQueryClauseAndParams.plotNameFilterParams.size + filterQueryClauseAndParams.dimensionFilterParams.size + filterQueryClauseAndParams.locationFilterParams.size,
            binders = {
                bindLong(0, trialId.toLong())

                for ((index, nameFilter) in filterQueryClauseAndParams.plotNameFilterParams.withIndex()) {
                    bindString(index + 1, nameFilter)
                }

                for ((index, dimensionFilter) in filterQueryClauseAndParams.dimensionFilterParams.withIndex()) {
                    bindString(index  + filterQueryClauseAndParams.plotNameFilterParams.size + 1, dimensionFilter)
                }

                for ((index, lc) in filterQueryClauseAndParams.locationFilterParams.withIndex()) {
                    // Location values start after the trial id, the name parameters and the
                    // dimension parameters.
                    bindLong(
                        index + filterQueryClauseAndParams.plotNameFilterParams.size + filterQueryClauseAndParams.dimensionFilterParams.size + 1,
                        lc.toLong()
                    )
                }
            },
            mapper = { cursor ->
                val plots = mutableListOf<TrialPlot>()
                while (cursor.next().value == true) {
                    // Only visible dimensions are read, so the PlotModel built below holds just
                    // those, not every mapped dimension.
                    val dimensions = ArrayList<EntryDimensionModel>(visibleDatasetDimensionMetas.size)
                    val plotDimensions = ArrayList<TrialPlotDimension>(visibleDatasetDimensionMetas.size)
                    // Dimension fields start at 11 and take five columns each; with two visible
                    // dimensions they fill 11 to 20, the treatment name is at 21 and the reference
                    // name at 22.
                    var index = 11
                    visibleDatasetDimensionMetas.forEach { _ ->
                        val dimensionId = cursor.getString(index++) ?: ""
                        val dimensionMetaId = cursor.getLong(index++)!!.toInt()
                        val dimensionOrder = cursor.getLong(index++)!!.toInt()
                        val name = cursor.getString(index++) ?: ""
                        val anonymizedCode = cursor.getString(index++)

                        val dimension = EntryDimensionModel(dimensionOrder, dimensionMetaId, dimensionId)

                        dimensions.add(dimension)
                        plotDimensions.add(TrialPlotDimension(dimension, name, anonymizedCode))
                    }
                    val treatmentName = cursor.getString(index)
                    val referenceDimensionName = cursor.getString(index + 1)

                    // State, deleted flag and history id are not selected, so they are set to
                    // SYNCED, false and the empty string; the name field gets the title column,
                    // which falls back to the number when the stored name is empty.
                    plots.add(
                        TrialPlot(
                            PlotModel(
                                id = cursor.getString(0)!!,
                                name = cursor.getString(1)!!,
                                number = cursor.getLong(2)!!.toInt(),
                                length = cursor.getLong(3)!!.toInt(),
                                columnPosition = cursor.getLong(4)!!.toInt(),
                                rowPosition = cursor.getLong(5)!!.toInt(),
                                state = SyncState.SYNCED,
                                hasCustomName = cursor.getLong(6) == 1L,
                                isCustomerPlot = cursor.getLong(7) == 1L,
                                isDeleted = false,
                                historyId = "",
                                referenceDimensionId = cursor.getString(8),
                                treatmentId = cursor.getString(9),
                                dimensions = dimensions,
                                trialId = trialId,
                                datasetId = cursor.getLong(10)!!.toInt(),
                            ),
                            plotDimensions,
                            cursor.getString(1)!!,
                            referenceDimensionName,
                            treatmentName
                        )
                    )
                }

                QueryResult.Value(plots.toList())
            },
        ).value
    }


    /**
     * Finds non-deleted plots of the trial that match every non-null order-to-dimension entry and,
     * when given, the reference dimension id, mapped through readPlotsFromCursor.
     */
    override fun findSessions(
        trialId: Int,
        orderToDimensionIds: Map<Int, String?>,
        referenceDimensionMetaIds: String?,
        orderToDimensionMetaIds: Map<Int, Int>
    ): List<PlotModel> {
        // Entries with null values are dropped, so a null means "any value" for that order rather
        // than a match on NULL.
        val dimensionFilters = orderToDimensionIds.filterValues { it != null }
            .sortByKey()

        val dimensionFilterQuery = dimensionFilters.keys.
        joinToString(" AND ") { key -> "$tableName.dim_$key = ?" }




        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT $plotColumns FROM $tableName
            WHERE $tableName.trialId = ? 
            AND $tableName.isDeleted = 0
            ${
                if(dimensionFilterQuery.isEmpty())
                    ""
                else
                    "AND $dimensionFilterQuery"
            }
            ${
                if(referenceDimensionMetaIds == null)
                    ""
                else
                    """AND $tableName.referenceDimensionId =? """
            }
        """.trimIndent(),
            parameters = 1 + dimensionFilters.size + if(referenceDimensionMetaIds == null) 0 else 1,
            mapper = { cursor ->
                QueryResult.Value(readPlotsFromCursor(cursor, orderToDimensionMetaIds))
            },
            binders = {
                bindLong(0, trialId.toLong())
                for ((index, dimension) in dimensionFilters.values.withIndex()) {
                    bindString(index + 1, dimension)
                }

                if(referenceDimensionMetaIds != null) {
                    // The reference value takes the last index, right after the dimension values;
                    // with two dimension filters it binds at index 3.
                    bindString(dimensionFilters.size + 1, referenceDimensionMetaIds)
                }
            },
        ).value
    }


    /**
     * Counts the trial's non-deleted plots that match the order-to-value filters, keyed by the
     * value in the given meta's column; a meta not used for plots groups by the constant 1, so all
     * matching plots fall into one group.
     */
    override fun buildSessionMap(
        trialId: Int,
        datasetDimensionMeta: DatasetDimensionMetaModel,
        dimensionsOrderToValueFilters: Map<Int, String>
    ): Map<String, Int> {
        // The group column uses the meta's internal order, while the filter columns below use the
        // map keys as orders.
        val groupColumn = if (datasetDimensionMeta.shouldBeUsedForPlot) {
            "dim_${datasetDimensionMeta.internalOrder}"
        } else {
            "1"
        }

        val dimensionFilters = dimensionsOrderToValueFilters.sortByKey()


        val filtering = dimensionFilters.map {
            (key, _) ->
            "dim_$key = ?"
        }.joinToString(" AND ")

        return driver.executeQuery(
            identifier = null,
            sql = """
            SELECT $groupColumn, COUNT(*) FROM $tableName
            WHERE $tableName.trialId = ? AND isDeleted = 0
            ${if(filtering.isEmpty()) "" else "AND $filtering"}
            GROUP BY $groupColumn
        """.trimIndent(),
            parameters = 1 + dimensionFilters.size,
            mapper = { cursor ->
                val result = mutableMapOf<String, Int>()
                while (cursor.next().value == true) {
                    // NULL group values are keyed by the empty string, and when no plot matches,
                    // the grouped query returns no rows and the map is empty.
                    val dimensionId = cursor.getString(0) ?: ""
                    val count = cursor.getLong(1)?.toInt() ?: 0
                    result[dimensionId] = count
                }
                QueryResult.Value(result.toMap())
            },
            binders = {
                bindLong(0, trialId.toLong())
                for ((index, dimensionsValue) in dimensionFilters.values.withIndex()) {
                    bindString(index + 1, dimensionsValue)
                }
            },
        ).value
    }


    /**
     * Turns rows selected with plotColumns into PlotModel objects, keeping only the dimensions
     * whose orders are keys of the given map.
     */
    private fun readPlotsFromCursor(
        cursor: SqlCursor,
        orderToDimensionMetaIds: Map<Int, Int>
    ): List<PlotModel> {
        val plots = mutableListOf<PlotModel>()
        while (cursor.next().value == true) {
            val dimensions = mutableListOf<EntryDimensionModel>()

            val index = 15 // Gather the dimension values, in dimension order
            // The key k reads column 15 + k, which is dim_k. Example: keys {1, 3} read dim_1 and
            // dim_3 and label them orders 1 and 3.
            for (dimensionOrder in orderToDimensionMetaIds.keys.sorted()) {
                val dimensionId = cursor.getString(index + dimensionOrder)
                if (dimensionId != null) {
                    // The key comes from the same map, so the lookup always finds a meta id; NULL
                    // dimension columns add nothing.
                    val dimensionMetaId = orderToDimensionMetaIds[dimensionOrder]!!
                    dimensions.add(EntryDimensionModel(dimensionOrder, dimensionMetaId, dimensionId))
                }
            }

            // Fixed columns follow plotColumns; an unrecognized state string makes fromApiValue
            // return null, and the assertion then throws.
            plots.add(
                PlotModel(
                    id = cursor.getString(0)!!,
                    name = cursor.getString(1)!!,
                    number = cursor.getLong(2)!!.toInt(),
                    length = cursor.getLong(3)!!.toInt(),
                    columnPosition = cursor.getLong(4)!!.toInt(),
                    rowPosition = cursor.getLong(5)!!.toInt(),
                    state = SyncState.fromApiValue(cursor.getString(6)!!)!!,
                    hasCustomName = (cursor.getLong(7)!!) == 1L,
                    isCustomerPlot = (cursor.getLong(8)!!) == 1L,
                    isDeleted = (cursor.getLong(9)!!) == 1L,
                    historyId = cursor.getString(10),
                    referenceDimensionId = cursor.getString(11),
                    treatmentId = cursor.getString(12),
                    dimensions = dimensions,
                    trialId = cursor.getLong(13)!!.toInt(),
                    datasetId = cursor.getLong(14)!!.toInt(),
                )
            )
        }

        return plots.toList()
    }


    /**
     * Counts plots per trial and site value, where each trial names the order of its site column;
     * the result is keyed by trial id and the site value read from that column.
     */
    override fun mapSessions(siteOrderPerTrial: Map<Int, Int>): Map<DatasetSiteKey, Int> {
        // Returning early also keeps the SQL from having an empty IN list and a CASE with no WHEN
        // branch.
        if (siteOrderPerTrial.isEmpty()) {
            return emptyMap() // Return an empty map if siteOrderPerTrial is empty
        }

        // Generate the CASE statement dynamically based on the trial-to-dimension mapping
        val caseStatement = siteOrderPerTrial.entries
            .joinToString(" WHEN ", "CASE WHEN ", " ELSE NULL END") { (trialId, dimensionOrder) ->
                "$tableName.trialId = $trialId THEN dim_$dimensionOrder"
            }

        // Construct the query
        val query = """
            SELECT 
            trialId,
            $caseStatement,
            COUNT(*)
            FROM $tableName
            WHERE $tableName.trialId IN (${siteOrderPerTrial.keys.joinToString(", ") { "?" }})
            GROUP BY 1,2
        """.trimIndent()

        // Execute the query and return the results
        return driver.executeQuery(
            identifier = null,
            sql = query,
            parameters = siteOrderPerTrial.keys.size,
            mapper = { cursor ->
                val result = mutableMapOf<DatasetSiteKey, Int>()
                while (cursor.next().value == true) {
                    val trialId = cursor.getLong(0)!!.toInt()
                    // A NULL in the site column yields a key with a null dimension id, and GROUP
                    // BY 1,2 groups by the trial id and the CASE value.
                    val dimensionId = cursor.getString(1)
                    val dimensionKey = DatasetSiteKey(trialId, dimensionId)
                    result[dimensionKey] = cursor.getLong(2)!!.toInt()
                }
                QueryResult.Value(result.toMap())
            },
            binders = {
                for ((index, trialId) in siteOrderPerTrial.keys.withIndex()) {
                    bindLong(index, trialId.toLong())
                }
            }
        ).value
    }


    /**
     * Returns the ids of the trial's non-deleted plots whose dimensions do not all fall in the
     * given value sets; with no sets, every non-deleted plot id is returned.
     */
    override fun getSessionsByFilter(
        trialId: Int,
        dimensionsPerOrder: Map<Int, List<String>>
    ): List<String> {

        val sortedDimensions = dimensionsPerOrder.sortByKey()

        // Example: {2: ["a", "b"], 0: ["x"]} gives "dim_0 IN (?) AND dim_2 IN (?, ?)", and the
        // values bind "x", "a", "b" at indexes 1 to 3.
        val where = sortedDimensions.entries.map{
            (key, value) ->
            "dim_$key IN (${value.joinToString(", ") { "?" }})"
        }
            .joinToString(" AND ")

        // Exclude the plots whose dimensions match all of the given values
        val filterPlotId = if(sortedDimensions.isNotEmpty()) {
            """AND NOT (${where})"""
        }else{
            ""
        }

        // A NULL in a filtered column makes its IN test unknown, so such a row is returned only
        // when another term is false.
        val query = """
            SELECT 
            id
            FROM $tableName
            WHERE $tableName.isDeleted = 0
            AND $tableName.trialId = ?
            $filterPlotId
        """.trimIndent()

        // Execute the query and retrieve the results
        return driver.executeQuery(
            identifier = null,
            sql = query,
            parameters = 1 + sortedDimensions.values.map { it.size }.sum(),
            mapper = { cursor ->
                val result = mutableListOf<String>()
                while (cursor.next().value == true) {
                    cursor.getString(0)?.let { result.add(it) }
                }
                QueryResult.Value(result.toList())
            },
            binders = {
                bindLong(0, trialId.toLong())

                for ((index, value) in sortedDimensions.values.flatten().withIndex()) {
                    bindString(index + 1, value)
                }
            }
        ).value
    }

    private companion object {
        /**
         * Sets how many dim_ columns the table holds and so the width of every column list,
         * placeholder run and dimension loop above.
         */
        const val MAX_DIMENSIONS = 64
    }

}
