package com.belvania.fieldtrials.backend.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.elberix.evrivel.quicktrialscore.utils.DisabledPlotsQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.MasterDatasetQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.elberix.evrivel.quicktrialscore.utils.ObservationCountQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.Outcome
import com.elberix.evrivel.quicktrialscore.utils.PlotCountQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.QueryResultType
import com.elberix.evrivel.quicktrialscore.utils.ReqQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.ScheduledDateQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.SiteOrderQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.TraitLimitQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.TrialScheduledDateQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.VisitCountQueryResultType

/**
 * NativeDatabaseWrapper on the shared store (shared-db.db): the core's derived-trait, trait-limit and
 * scheduled-date SQL, built with SharedDatabaseInformationProvider's names, runs on the app's SqlDriver. Rows map
 * to the result types as AndroidDatabaseWrapper maps OrmLite's rows (by column position).
 */
class SharedDatabaseWrapper(
    analytics: EvriVelAnalyticsInterface,
    private val driver: SqlDriver,
) : NativeDatabaseWrapper {
    private val rowMapper = AndroidDatabaseWrapper(analytics) // its row parsing and failure event serve both stores
    private val transacter = object : TransacterImpl(driver) {}

    override fun executeRaw(queries: List<String>): Outcome<Unit> = try {
        // One transaction: a failing statement rolls back the earlier ones.
        transacter.transaction { queries.forEach { driver.execute(null, it, 0) } }
        Outcome.Success(Unit)
    } catch (e: Exception) {
        Outcome.Failure(e)
    }

    override fun <T> executeQuery(query: String, resultType: QueryResultType<T>): Outcome<List<T>> = try {
        val columns = columnCount(resultType)
        val rows = driver.executeQuery(null, query, { cursor ->
            val rows = mutableListOf<T>()
            while (cursor.next().value) {
                @Suppress("UNCHECKED_CAST")
                rows += rowMapper.parse(Array(columns) { cursor.getString(it) } as Array<String>, resultType)
            }
            QueryResult.Value(rows.toList())
        }, 0).value
        Outcome.Success(rows)
    } catch (e: Throwable) {
        rowMapper.queryFailed(e, query, resultType)
    }

    /** The columns each result type reads (the driver's cursor does not tell its width). */
    private fun columnCount(resultType: QueryResultType<*>): Int = when (resultType) {
        is VisitCountQueryResultType, is DisabledPlotsQueryResultType, is ObservationCountQueryResultType -> 4
        is ReqQueryResultType, is PlotCountQueryResultType, is TraitLimitQueryResultType,
        is ScheduledDateQueryResultType -> 3
        is MasterDatasetQueryResultType, is SiteOrderQueryResultType, is TrialScheduledDateQueryResultType -> 2
        else -> 1
    }
}
