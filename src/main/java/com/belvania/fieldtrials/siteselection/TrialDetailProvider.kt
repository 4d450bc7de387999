/*
 * Answers site-selection questions for trials. Site lists come straight from the permission
 * handler, while scheduled visits and the site-creation flag are worked out with raw SQL. Table
 * and column names are held as private strings and spliced into the query text, and only trial and
 * visit ids are bound as arguments. Scheduled visits from the permission handler are narrowed to
 * those with recorded observations. The site-creation flag is read from the site dimension's
 * configuration on the trial's plot-level datasets.
 */
package com.belvania.fieldtrials.siteselection

import android.annotation.SuppressLint
import com.google.common.collect.SetMultimap
import com.belvania.fieldtrials.overview.data.SharedStore
import com.belvania.fieldtrials.backend.db.dao.DimensionDao
import com.belvania.fieldtrials.backend.db.dao.ScheduledVisitDao
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.utils.DatabaseUtils

/** Its SQL, written under OrmLite's names, runs on the shared store (SharedStore.rows). */
class TrialDetailProvider(
    private val dimensionDao: DimensionDao,
    private val scheduledVisitDao: ScheduledVisitDao,
    private val trialPermissionHandler: TrialPermissionHandlerInterface,
) : TrialDetailProviderInterface {
    private val datasetDimensionMetaTable: String = "datasetDimensionMeta"
    private val datasetDimensionMetaLimitToTable: String = "ddmLimitTo"
    private val dimensionMetaTable: String = "dimensionMeta"
    private val dimensionTable: String = "dimension"
    private val datasetTable: String = "dataset"
    private val scheduledVisitObservationTable: String = "scheduledVisitObservation"

    private val datasetDimensionMetaForeignKey: String = "datasetDimensionMeta_id"
    private val dimensionMetaForeignKey: String = "dimensionMeta_id"
    private val dimensionForeignKey: String = "dimension_id"
    private val datasetForeignKey: String = "dataset_id"
    private val trialForeignKey: String = "trial_id"
    private val scheduledVisitForeignKey: String = "scheduledVisit_id"

    private val idField: String = "_id"
    private val slugField: String = "slug"
    private val useForPlotField: String = "useForPlot"
    private val allowCreateField: String = "shouldAllowCreation"

    /**
     * Kept with its single quotes so that it drops into the SQL as a string literal.
     */
    private val siteSlug: String = "'site'"

    /**
     * Selects the trial's datasets that have a dimension configuration flagged for plot use. Its
     * only ? is the trial id, and it serves as a join subquery.
     */
    private fun plotLevelDatasetsQuery(): String =
        " SELECT $datasetTable.$idField, $datasetTable.$trialForeignKey " +
            "     FROM $datasetTable " +
            "     JOIN $datasetDimensionMetaTable " +
            " ON $datasetDimensionMetaTable.$useForPlotField = 1 " +
            "     AND $datasetDimensionMetaTable.$datasetForeignKey = $datasetTable.$idField " +
            "     WHERE $datasetTable.$trialForeignKey = ? "

    /**
     * True only when at least one of the trial's scheduled visits has an observation, because
     * getScheduledVisits drops visits that have none.
     */
    override fun hasScheduledVisits(trialId: String): Boolean = getScheduledVisits(listOf(trialId)).isNotEmpty()

    override fun getScheduledVisits(trialIds: List<String>): List<ScheduledVisit> {
        // The handler's visits are taken unfiltered here, and the call below removes those lacking
        // observations.
        val scheduledVisitsWithNoMeasurements: List<ScheduledVisit> = trialPermissionHandler.getScheduledVisits(trialIds)

        return filterScheduledVisitsWithNoMeasurementMetas(scheduledVisitsWithNoMeasurements)
    }

    override fun getSites(trialId: String): List<SiteRepresentation> = trialPermissionHandler.getOrderedSites(trialId)

    override fun getSites(trialIds: List<String>): SetMultimap<String, SiteRepresentation> =
        trialPermissionHandler.getSites(trialIds)

    @SuppressLint("SQLiteString")
    override fun isSiteCreationAllowed(trialId: String): Boolean {
        // Follows the site dimension's configuration through its limit-to dimensions and keeps it
        // only when its dataset is plot-level for this trial. The subquery holds the only ?, so
        // trialId is the sole argument.
        val query: String =
            " SELECT $datasetDimensionMetaTable.$allowCreateField " +
                " FROM $datasetDimensionMetaTable " +
                " JOIN $dimensionMetaTable " +
                " ON $dimensionMetaTable.$slugField = $siteSlug " +
                "     AND $dimensionMetaTable.$idField = $datasetDimensionMetaTable.$dimensionMetaForeignKey " +
                " JOIN $datasetDimensionMetaLimitToTable " +
                " ON $datasetDimensionMetaLimitToTable.$datasetDimensionMetaForeignKey = $datasetDimensionMetaTable.$idField " +
                " JOIN $dimensionTable " +
                " ON $datasetDimensionMetaLimitToTable.$dimensionForeignKey = $dimensionTable.$idField " +
                " JOIN ( ${plotLevelDatasetsQuery()} ) subQuery " +
                " ON subQuery.$idField = $datasetDimensionMetaTable.$datasetForeignKey " +
                " LIMIT 1"

        // Takes the first column of each row, and LIMIT 1 leaves at most one value.
        val siteCreationAllowedResult = SharedStore.rows(query, listOf(trialId), 1).map { it[0] }

        // No matching row means creation is not allowed. Otherwise the stored flag counts only
        // when it parses to 1, so "1" gives true and "0" gives false.
        val siteCreationAllowed =
            if (siteCreationAllowedResult.isEmpty()) {
                false
                // if the length is not zero, we can access the first element. It will only be 1 value.
            } else {
                Integer.parseInt(siteCreationAllowedResult[0]) == 1
            }
        return siteCreationAllowed
    }

    /**
     * Keeps the visits that appear in scheduledVisitObservation and preserves input order. For
     * visits A, B and C with observations for A and C only, the result is A, C.
     */
    private fun filterScheduledVisitsWithNoMeasurementMetas(scheduledVisits: List<ScheduledVisit>): List<ScheduledVisit> {
        val scheduledVisitIds = scheduledVisits.map { it.id }

        // now query for scheduledVisits with measurements
        val scheduledVisitsWithData: String =
            " SELECT DISTINCT $scheduledVisitObservationTable.$scheduledVisitForeignKey " +
                "     FROM $scheduledVisitObservationTable " +
                "     WHERE $scheduledVisitObservationTable.$scheduledVisitForeignKey IN ( ${
                    DatabaseUtils.placeholders(
                        scheduledVisitIds.size,
                    )
                } ) "

        // The IN list is sized from the id count and the ids are bound as arguments, so they never
        // enter the SQL text.
        val scheduledVisitsWithDataResult =
            SharedStore.rows(scheduledVisitsWithData, scheduledVisitIds, 1).map { it[0] }

        val filteredScheduledVisits =
            scheduledVisits.filter {
                // Matching uses the id strings read back from the query.
                scheduledVisitsWithDataResult.contains(it.id)
            }
        return filteredScheduledVisits
    }
}
