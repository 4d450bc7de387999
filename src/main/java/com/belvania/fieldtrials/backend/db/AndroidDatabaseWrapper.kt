/*
 * Implements NativeDatabaseWrapper over the app's ORMLite database. executeRaw runs a batch of SQL
 * statements in one transaction. executeQuery runs one raw query and turns each string row into a
 * typed value chosen by the QueryResultType. Both methods fetch the database from the application
 * instance on every call and return failures as Outcome.Failure instead of throwing. A failed
 * query also goes through queryFailed, which logs an analytics error event; parse reads columns by
 * position, so a query's SELECT order must match the argument order of its result class.
 */
package com.belvania.fieldtrials.backend.db

import com.j256.ormlite.misc.TransactionManager
import com.elberix.evrivel.quicktrialscore.utils.DisabledPlotsQueryResult
import com.elberix.evrivel.quicktrialscore.utils.DisabledPlotsQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.IntType
import com.elberix.evrivel.quicktrialscore.utils.MasterDatasetQueryResult
import com.elberix.evrivel.quicktrialscore.utils.MasterDatasetQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.elberix.evrivel.quicktrialscore.utils.ObservationCountQueryResult
import com.elberix.evrivel.quicktrialscore.utils.ObservationCountQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.Outcome
import com.elberix.evrivel.quicktrialscore.utils.PlotCountQueryResult
import com.elberix.evrivel.quicktrialscore.utils.PlotCountQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.QueryResultType
import com.elberix.evrivel.quicktrialscore.utils.ReqQueryResult
import com.elberix.evrivel.quicktrialscore.utils.ReqQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.ScheduledDateQueryResult
import com.elberix.evrivel.quicktrialscore.utils.ScheduledDateQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.SiteOrderQueryResult
import com.elberix.evrivel.quicktrialscore.utils.SiteOrderQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.StringType
import com.elberix.evrivel.quicktrialscore.utils.TraitLimitQueryResult
import com.elberix.evrivel.quicktrialscore.utils.TraitLimitQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.TrialScheduledDateQueryResult
import com.elberix.evrivel.quicktrialscore.utils.TrialScheduledDateQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.VisitCountQueryResult
import com.elberix.evrivel.quicktrialscore.utils.VisitCountQueryResultType
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.models.Trial

class AndroidDatabaseWrapper(val analytics: EvriVelAnalyticsInterface): NativeDatabaseWrapper {
    /**
     * Every statement runs in one transaction, so if any statement throws, the earlier ones in the
     * batch are rolled back before the Failure is returned. An empty list does nothing and returns
     * Success. Only Exception is caught here, so an Error still propagates.
     */
    override fun executeRaw(queries: List<String>): Outcome<Unit> {
        return try {
            val db = (FieldTrialsApplication.getInstance() as FieldTrialsApplication).getDB()
            TransactionManager.callInTransaction(db.connectionSource) {
                queries.forEach {
                    // The Trial DAO only serves as a handle for running raw SQL; the statement may
                    // touch any table.
                    db.getDao(Trial::class.java).executeRawNoArgs(it)
                }
            }
            Outcome.Success(Unit)
        } catch (e: Exception) {
            Outcome.Failure(e)
        }
    }

    override fun <T : Any?> executeQuery(
        query: String,
        resultType: QueryResultType<T>
    ): Outcome<List<T>> {
        val results = mutableListOf<T>()

        try {
            val db = (FieldTrialsApplication.getInstance() as FieldTrialsApplication).getDB()
            // use closes the raw results even when parse throws partway through the rows, so the
            // cursor is never left open.
            db.getDao(Trial::class.java).queryRaw(query).use { rawResults ->
                for (row in rawResults) {
                    results.add(parse(row, resultType))
                }
            }
            return Outcome.Success(results)
        } catch (e: Throwable) {
            return queryFailed(e, query, resultType)
        }
    }

    /** Logs a query that failed (its reason, result type and SQL) and hands the failure on. */
    internal fun <T> queryFailed(e: Throwable, query: String, resultType: QueryResultType<T>): Outcome<List<T>> {
        analytics.logEvent(
            AnalyticEvents.ErrorEvent(
                "execute_query_failed", mutableMapOf(
                    "reason" to (e.message ?: ""),
                    "result_type" to resultType.toString(),
                    "query" to query
                )
            )
        )
        return Outcome.Failure(e)
    }


    /**
     * Builds one typed value from a row by matching resultType and reading columns by index,
     * converting numeric columns with toInt. For example, a SiteOrderQueryResultType row ["s1",
     * "2"] becomes SiteOrderQueryResult("s1", 2). A row shorter than the type expects, a
     * non-integer text such as "2.5" in an Int column, or an unlisted result type all throw.
     */
    internal fun <T> parse(row: Array<String>, resultType: QueryResultType<T>): T {
        val resultValue: Any = when (resultType) {
            is StringType -> row[0]
            is IntType -> row[0].toInt()
            is VisitCountQueryResultType -> VisitCountQueryResult(
                row[0],
                row[1].toInt(),
                row[2],
                row[3].toInt()
            )

            is ReqQueryResultType -> ReqQueryResult(row[0], row[1], row[2].toInt())
            is DisabledPlotsQueryResultType -> DisabledPlotsQueryResult(
                row[0],
                row[1],
                row[2],
                row[3].toInt()
            )

            is MasterDatasetQueryResultType -> MasterDatasetQueryResult(row[0], row[1])
            is PlotCountQueryResultType -> PlotCountQueryResult(row[0], row[1], row[2].toInt())
            is ObservationCountQueryResultType -> ObservationCountQueryResult(
                row[0],
                row[1],
                row[2],
                row[3].toInt()
            )

            is SiteOrderQueryResultType -> SiteOrderQueryResult(row[0], row[1].toInt())
            is TraitLimitQueryResultType -> TraitLimitQueryResult(row[0], row[1], row[2].toInt())
            is ScheduledDateQueryResultType -> ScheduledDateQueryResult(row[0], row[1], row[2])
            is TrialScheduledDateQueryResultType -> TrialScheduledDateQueryResult(row[0], row[1])
            else -> throw IllegalArgumentException("invalid result type")
        }

        // T is erased at runtime, so this cast is never checked here; each branch must build the
        // class that its QueryResultType stands for, or the mismatch surfaces later where the
        // caller uses the value.
        @Suppress("UNCHECKED_CAST")
        return resultValue as T
    }
}
