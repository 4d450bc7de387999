/*
 * Resolves the expected date of a scheduled visit for a fixed set of trials. At construction it
 * runs three queries against the native database and keeps their results in read-only maps. The
 * maps hold per-site dates relative to a base-date measurement, per-site dates derived from
 * planting-date measurements, and site-independent planting dates per scheduled visit. The trials'
 * own scheduled planting dates are the last fallback. getScheduledDate only reads these maps, so
 * answers reflect the database as it was when the provider was built. getQuery holds the SQL
 * shared by both per-site lookups, which differ only in offset column and measurement join.
 */
package com.elberix.evrivel.quicktrialscore.dataProvider

import co.touchlab.kermit.Logger
import com.elberix.evrivel.quicktrialscore.analytics.AnalyticEvent
import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.TrialModel
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.elberix.evrivel.quicktrialscore.utils.QueryHelper
import com.elberix.evrivel.quicktrialscore.utils.ScheduledDateQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.TrialScheduledDateQueryResultType
import com.elberix.evrivel.quicktrialscore.utils.toPair
import kotlin.time.TimeSource
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

class DefaultScheduledDateProvider(
    databaseInformationProvider: DatabaseInformationProvider,
    private val nativeDatabaseWrapper: NativeDatabaseWrapper,
    private val numberOfMeasurements: Int,
    trials: List<TrialModel>,
    analytics: AnalyticService
) : ScheduledDateProvider {

    /**
     * Table and column names are read once from databaseInformationProvider and only interpolated
     * into the SQL strings below.
     */
    private val scheduledVisitTableName = databaseInformationProvider.scheduledVisitTableName
    private val visitTableName = databaseInformationProvider.visitTableName
    private val datasetTableName = databaseInformationProvider.datasetTableName
    private val brameTorTableName = databaseInformationProvider.brameTorTableName
    private val observationTableName = databaseInformationProvider.scheduledVisitObservationTableName
    private val factTableName = databaseInformationProvider.factTableName

    private val idField = databaseInformationProvider.idFieldName
    private val typeField = databaseInformationProvider.typeFieldName
    private val deletedField = databaseInformationProvider.deletedFieldName
    private val trialIdField = databaseInformationProvider.trialIdFieldName
    private val siteIdField = databaseInformationProvider.siteIdFieldName
    private val useForPlantingField = databaseInformationProvider.useForPlantingDateFieldName
    private val daysAfterPlantingField = databaseInformationProvider.daysAfterPlantingFieldName
    private val baseDateIdField = databaseInformationProvider.baseDateFieldName
    private val daysOffsetField = databaseInformationProvider.daysOffsetFieldName
    private val scheduledVisitIdField = databaseInformationProvider.scheduledVisitIdFieldName
    private val visitIdField = databaseInformationProvider.visitIdFieldName
    private val datasetIdField = databaseInformationProvider.datasetIdFieldName
    private val brameTorIdField = databaseInformationProvider.brameTorIdFieldName
    private val internalOrderField = databaseInformationProvider.internalOrderFieldName
    /**
     * Used as a column-name prefix: getMeasurementQueryBasedOnOrder appends each index from 0 to
     * numberOfMeasurements - 1.
     */
    private val measurementField = databaseInformationProvider.measurementsFieldsPattern

    private val trialIds: List<String>
    /**
     * Fallback keyed by trial id; a trial without a scheduled planting date maps to null.
     */
    private val trialScheduledDates: Map<String, LocalDate?>
    /**
     * Keyed by scheduled visit id, not trial id, because its query selects the scheduled visit id.
     */
    private val trialActualDates: Map<String, LocalDate>
    private val scheduledVisitActualDates: Map<ScheduledVisitKey, LocalDate>
    /**
     * getScheduledDate consults this map before scheduledVisitActualDates, so a base-date result
     * wins over a planting-date result for the same key.
     */
    private val scheduledVisitRelativeDates: Map<ScheduledVisitKey, LocalDate>

    init {
        trialIds = trials.map { it.id }
        trialScheduledDates = trials.associate {
            Pair(it.id, it.scheduledPlantingDate)
        }
        // Only the three queries are timed. The duration is logged and sent to analytics in whole
        // seconds, so a run under one second is reported as 0.
        val timeMark = TimeSource.Monotonic.markNow()
        trialActualDates = getTrialActualDateValues()
        scheduledVisitActualDates = getActualDateValues()
        scheduledVisitRelativeDates = getRelativeDateValues()
        val duration = timeMark.elapsedNow()
        Logger.i { "duration: $duration" }
        analytics.log(AnalyticEvent.getScheduledDateProviderInitialize(trialIds, duration.inWholeSeconds))
    }

    /**
     * A per-site date is only possible when a siteId is given. Without one, or when neither
     * per-site map has the key, the site-independent date of this scheduled visit is used, then
     * the trial's scheduled planting date. That date is shifted by daysAfterPlanting, or by 0 when
     * it is null; with daysAfterPlanting 21, the result is the base date plus 21 days.
     */
    override fun getScheduledDate(scheduledVisit: ScheduledVisitModel, siteId: String?): LocalDate? {
        if (siteId != null) {
            val key = ScheduledVisitKey(scheduledVisit.id, siteId)
            val scheduledVisitDate = scheduledVisitRelativeDates[key] ?: scheduledVisitActualDates[key]
            if (scheduledVisitDate != null){
                return scheduledVisitDate
            }
        }
        val trialActualDate = trialActualDates[scheduledVisit.id] ?: trialScheduledDates[scheduledVisit.trialId]
        // A base date in year 1 is treated as no date and yields null instead of being shifted.
        if(trialActualDate?.year == 1) return null
        return trialActualDate?.plus(scheduledVisit.daysAfterPlanting?:0, DateTimeUnit.DAY)
    }

    // Builds a CASE expression that picks the measurement column matching the measurement's internal order
    private fun getMeasurementQueryBasedOnOrder(): String {
        // With numberOfMeasurements 2 this yields case when <table>.<order> = 0 then
        // <fact>.<prefix>0 when <table>.<order> = 1 then <fact>.<prefix>1 else "" end. The else
        // branch gives an empty string when no order matches.
        return (0..<numberOfMeasurements).joinToString(separator = "", prefix = "case", postfix = "else \"\" end") { i ->
            " when $brameTorTableName.$internalOrderField = $i then $factTableName.$measurementField$i "
        }
    }

    /**
     * Works per site and per scheduled visit of the listed trials. It finds observations linking
     * the row chosen by measurementJoinClause to another scheduled visit of the same trial, then
     * takes that other visit's visits at each site. From those visits it reads non-deleted fact
     * values in the row's dataset. The smallest value per site, scheduled visit and offset is
     * shifted with SQLite's DATE modifier; offset 7 builds the modifier '7 days'. Rows lacking a
     * scheduled visit id or site id are dropped.
     */
    private fun getQuery(offsetField: String, measurementJoinClause: String): String{
        return """
WITH CTE AS (
	SELECT
		(min(${getMeasurementQueryBasedOnOrder()})) AS value,
		visitInSameSite.$siteIdField AS $siteIdField,
		$scheduledVisitTableName.$idField AS $scheduledVisitIdField,
		$scheduledVisitTableName.$offsetField AS offset
    FROM
		$scheduledVisitTableName
    left ${
            QueryHelper.getJoinClause(
                visitTableName,
                listOf(
                    scheduledVisitIdField to "$scheduledVisitTableName.$idField"
                )
            )
        }
    $measurementJoinClause
    ${
            QueryHelper.getJoinClause(
                datasetTableName,
                listOf(
                    idField to "$brameTorTableName.$datasetIdField"
                ),
            )
        }
    ${
            QueryHelper.getJoinClause(
                observationTableName,
                listOf(
                    brameTorIdField to "$brameTorTableName.$idField"
                )
            )
        }
    left ${
            QueryHelper.getJoinClause(
                scheduledVisitTableName, 
                listOf(
                    trialIdField to "$scheduledVisitTableName.$trialIdField",
                    idField to "$observationTableName.$scheduledVisitIdField"
                ),
                "otherScheduledVisit"
            )
        }
    		AND otherScheduledVisit.$idField != $scheduledVisitTableName.$idField
    left ${
            QueryHelper.getJoinClause(
                visitTableName,
                listOf(
                    scheduledVisitIdField to "otherScheduledVisit.$idField"
                ),
                "visitInSameSite"
            )
        }
    ${
            QueryHelper.getJoinClause(
                factTableName,
                listOf(
                    visitIdField to "visitInSameSite.$idField",
                    datasetIdField to "$datasetTableName.$idField",
                    deletedField to "0"
                )
            )
        }
    WHERE
	$scheduledVisitTableName.$trialIdField in (${trialIds.joinToString()})
    GROUP BY
    visitInSameSite.$siteIdField,
    $scheduledVisitTableName.$idField,
    $scheduledVisitTableName.$offsetField
)
SELECT
	$scheduledVisitIdField, $siteIdField, ${
            QueryHelper.getNullReplacedClause("DATE(value, offset || ' days')")
        } 
FROM
	CTE
WHERE $scheduledVisitIdField IS NOT NULL AND $siteIdField IS NOT NULL
        """.trimIndent()
    }

    /**
     * Gives site-independent planting dates: only visits whose site id is null count, and only
     * rows of type 'date' flagged for planting. It returns the smallest such fact value per
     * scheduled visit of the listed trials, converted with DATE.
     */
    private fun getTrialActualDateValues(): Map<String, LocalDate>{
        val query = """
WITH CTE AS (
	SELECT
		(min(${getMeasurementQueryBasedOnOrder()})) AS value,
		$scheduledVisitTableName.$idField AS $scheduledVisitIdField
    FROM
        $scheduledVisitTableName
        ${
            QueryHelper.getJoinClause(
                brameTorTableName,
                listOf(
                    idField to "$observationTableName.$brameTorIdField",
                    typeField to "'date'",
                    useForPlantingField to "1"
                )
            )
        }
        ${
            QueryHelper.getJoinClause(
                observationTableName,
                listOf(
                    scheduledVisitIdField to "$scheduledVisitTableName.$idField",
                    brameTorIdField to "$brameTorTableName.$idField"
                )
            )
        }
        ${
            QueryHelper.getJoinClause(
                datasetTableName,
                listOf(
                    idField to "$brameTorTableName.$datasetIdField"
                )
            )
        }
        ${
            QueryHelper.getJoinClause(
                visitTableName,
                listOf(
                    scheduledVisitIdField to "$scheduledVisitTableName.$idField",
                )
            )
        }
            AND $visitTableName.$siteIdField IS NULL
        ${
            QueryHelper.getJoinClause(
                factTableName,
                listOf(
                    visitIdField to "$visitTableName.$idField",
                    datasetIdField to "$datasetTableName.$idField",
                    deletedField to "0"
                )
            )
        }
    WHERE 
        $scheduledVisitTableName.$trialIdField IN (${trialIds.joinToString()})
    GROUP BY
        $scheduledVisitTableName.$idField
)
SELECT
	$scheduledVisitIdField, ${
            QueryHelper.getNullReplacedClause("DATE(value)")
        } 
FROM
	CTE
WHERE $scheduledVisitIdField IS NOT NULL
        """.trimIndent()
        // A failed query yields an empty map. Rows that toPair cannot convert are skipped, and if
        // a key repeats, toMap keeps the later row.
        return nativeDatabaseWrapper.executeQuery(query, TrialScheduledDateQueryResultType).getOrNull()?.mapNotNull { it.toPair() }?.toMap() ?: emptyMap()
    }

    /**
     * Gives per-site planting dates: the row must be a date flagged for planting, and the smallest
     * value is shifted by the scheduled visit's days-after-planting column.
     */
    private fun getActualDateValues(): Map<ScheduledVisitKey, LocalDate>{
        return getQuery(daysAfterPlantingField, QueryHelper.getJoinClause(
            brameTorTableName,
            listOf(
                typeField to "'date'",
                useForPlantingField to "1"
            )
        )).let {
            nativeDatabaseWrapper.executeQuery(it, ScheduledDateQueryResultType)
        }.getOrNull()?.mapNotNull { it.toPair() }?.toMap() ?: emptyMap()
    }

    /**
     * Gives per-site dates relative to a base date: the row is the date row named by the scheduled
     * visit's base-date column, and the smallest value is shifted by its days-offset column.
     * Failure and duplicates are handled as in getActualDateValues.
     */
    private fun getRelativeDateValues(): Map<ScheduledVisitKey, LocalDate>{
        return getQuery(
            daysOffsetField,
            QueryHelper.getJoinClause(
                brameTorTableName,
                listOf(
                    typeField to "'date'",
                    idField to "$scheduledVisitTableName.$baseDateIdField"
                )
            )
        ).let {
            nativeDatabaseWrapper.executeQuery(it, ScheduledDateQueryResultType)
        }.getOrNull()?.mapNotNull { it.toPair() }?.toMap() ?: emptyMap()
    }

}
