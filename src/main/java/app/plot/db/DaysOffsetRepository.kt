/*
 * Computes a date for each pair of scheduled visit and site in the given trials. The date is the
 * smallest value of a chosen date measurement recorded in facts of other scheduled visits of the
 * same trial, moved by a per-visit day offset with SQL DATE. summarizeById and summarizeByKey
 * differ only in which measurement rows they join and which offset column they read. Both send the
 * shared query from buildCte to the driver, bind the trial ids into its placeholders, and turn the
 * rows into a map keyed by ScheduledVisitKey through readRowsIntoMap.
 */
package app.plot.db

import kotlinx.datetime.LocalDate
import app.core.Defaults
import app.core.SqlClauses
import app.models.MeasurementType2
import app.repository2.SummaryRepository
import app.trial4.ScheduledVisitKey
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class DaysOffsetRepository(
	private val databaseInformationProvider: Defaults,
	private val driver: SqlDriver
) : SummaryRepository {
	private val scheduledVisitTable = "scheduledVisit"
	private val brameTorTable = "brameTor"
	private val factTable = "fact"
	private val idColumn = "id"
	private val typeColumn = "type"

	/**
	 * Reads only date-type measurements flagged shouldBeUsedForPlantingDate and moves them by
	 * daysAfterPlanting. Each element of trialIds must be an Int, or the cast in the binder fails.
	 */
	override fun summarizeById(trialIds: Collection<*>): Map<*, LocalDate?> {
		val cte = buildCte(
			"daysAfterPlanting",
			SqlClauses.formatCriterion(brameTorTable, listOf(
				typeColumn to "'${MeasurementType2.DATE.value}'",
				"shouldBeUsedForPlantingDate" to "1"
			)),
			trialIds.size
		)

		return driver.executeQuery(
			identifier = null,
			sql = cte,
			mapper = { result -> toPlantingResult(result) },
			parameters = trialIds.size,
			binders = { bindTrialIds(trialIds.map { it as Int }, this) },
		).value
	}

	/**
	 * Reads only the date measurement whose id is the scheduled visit's baseDateId and moves it by
	 * daysOffset. Elements must be Int, as in summarizeById.
	 */
	override fun summarizeByKey(trialIds: Collection<*>): Map<*, LocalDate?> {
		val cte = buildCte(
			"daysOffset",
			SqlClauses.formatCriterion(brameTorTable, listOf(
				typeColumn to "'${MeasurementType2.DATE.value}'",
				idColumn to "$scheduledVisitTable.baseDateId"
			)),
			trialIds.size
		)

		return driver.executeQuery(
			identifier = null,
			sql = cte,
			mapper = { result -> toOffsetResult(result) },
			parameters = trialIds.size,
			binders = { bindTrialIdsForOffset(trialIds.map { it as Int }, this) },
		).value
	}

	/**
	 * The number of ? placeholders equals trialCount, for example 3 gives IN (?,?,?), so the
	 * binder must bind exactly that many ids in order. Grouping yields one row per site and
	 * scheduled visit, and rows with no site or id are dropped, which readRowsIntoMap relies on.
	 * DATE(value, offset || ' days') moves the date by offset days: offset 14 gives the modifier
	 * '14 days', and -3 gives '-3 days'.
	 */
	private fun buildCte(offsetColumn: String, measurementClause: String, trialCount: Int): String {
		val measurementOrder = buildMeasurementOrderCase()

		return """
 WITH CTE AS (
 	SELECT
 		(min($measurementOrder)) AS value,
 		visitInSameSite.siteId AS siteId,
 		$scheduledVisitTable.$idColumn AS scheduledVisitId,
 		$scheduledVisitTable.$offsetColumn AS offset
    FROM
 		$scheduledVisitTable
    left ${SqlClauses.formatCriterion("visit", listOf("scheduledVisitId" to "$scheduledVisitTable.$idColumn"))}
    $measurementClause
    ${SqlClauses.formatCriterion("dataset", listOf(idColumn to "$brameTorTable.datasetId"))}
    ${SqlClauses.formatCriterion("scheduledVisitObservation", listOf("brameTorId" to "$brameTorTable.$idColumn"))}
    left ${SqlClauses.joinClause(scheduledVisitTable, listOf(
			"trialId" to "$scheduledVisitTable.trialId",
			idColumn to "scheduledVisitObservation.scheduledVisitId"
		), "otherScheduledVisit")}
    		AND otherScheduledVisit.$idColumn != $scheduledVisitTable.$idColumn
    left ${SqlClauses.joinClause("visit", listOf("scheduledVisitId" to "otherScheduledVisit.$idColumn"), "visitInSameSite")}
    ${SqlClauses.formatCriterion(factTable, listOf(
			"visitId" to "visitInSameSite.$idColumn",
			"datasetId" to "dataset.$idColumn",
			"isDeleted" to "0"
		))}
    WHERE
    $scheduledVisitTable.trialId IN (${(0..trialCount - 1).joinToString(",") { "?" }})
    GROUP BY
    visitInSameSite.siteId,
    $scheduledVisitTable.$idColumn,
    $scheduledVisitTable.$offsetColumn
 )
 SELECT
 	scheduledVisitId, siteId, ${SqlClauses.ifNull("DATE(value, offset || ' days')")}
 FROM
 	CTE
 WHERE scheduledVisitId IS NOT NULL AND siteId IS NOT NULL
        """.trimIndent()
	}

	// Picks the fact column mes_N that belongs to the measurement with internal order N.
	private fun buildMeasurementOrderCase(): String {
		// Builds one when branch per order from 0 to 79, so internalOrder 5 reads fact.mes_5, and
		// any other order falls to the empty string.
		return (0..79).joinToString("", "case", "else '' end") { order ->
			" when $brameTorTable.internalOrder = ${order} then $factTable.mes_${order} "
		}
	}

	private fun toPlantingResult(cursor: SqlCursor): QueryResult<Map<ScheduledVisitKey, LocalDate?>> {
		return readRowsIntoMap(cursor)
	}

	/**
	 * Binds position i to the i-th trial id, matching the placeholder order that buildCte writes.
	 */
	private fun bindTrialIds(trialIds: Collection<Int>, cursor: SqlPreparedStatement) {
		trialIds.forEachIndexed {index, value ->
			cursor.bindLong(index, value.toLong())
		}
	}

	private fun toOffsetResult(cursor: SqlCursor): QueryResult<Map<ScheduledVisitKey, LocalDate?>> {
		return readRowsIntoMap(cursor)
	}

	private fun bindTrialIdsForOffset(trialIds: Collection<Int>, cursor: SqlPreparedStatement) {
		trialIds.forEachIndexed { index, value ->
			cursor.bindLong(index, value.toLong())
		}
	}


	/**
	 * Expects the columns scheduledVisitId, siteId and the moved date, in that order. The non-null
	 * assertions rely on the query's IS NOT NULL filter, and a later row with the same key would
	 * replace an earlier one.
	 */
	private fun readRowsIntoMap (cursor: SqlCursor): QueryResult.Value<Map<ScheduledVisitKey, LocalDate?>>  {
		val accumulator = mutableMapOf<ScheduledVisitKey, LocalDate?>()
		while (cursor.next().value) {
			val scheduledVisitId = cursor.getLong(0)!!.toInt()
			val siteId = cursor.getString(1)!!

			// A blank or unparseable date string becomes null instead of throwing, so the key
			// stays in the map with no date.
			val dateStr = cursor.getString(2)?.takeIf { it.isNotBlank() }?.let {
				try { LocalDate.parse(it) } catch (e: Exception) { null }
			}
			accumulator[ScheduledVisitKey(
				scheduledVisitId,
				siteId
			)] = dateStr
		}
		return QueryResult.Value(accumulator.toMap())
	}
}
