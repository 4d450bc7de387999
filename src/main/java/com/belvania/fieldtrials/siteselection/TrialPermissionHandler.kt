/*
 * Answers scheduled-visit and site lookups for trials by building SQL strings from the table and
 * column name fields below and running them through SharedStore. Every public lookup first calls
 * hasPermissionEntries, which is a separate query. Only if that finds rows does it splice in
 * permissionQueryClause. Site queries come from getSitesQuery, which nests plotLevelDatasetsQuery
 * as a subquery. Both site entry points parse rows with parseSiteRepresentationFromQueryResult.
 * getOrderedSites appends ORDER BY to the query, while getSites groups rows by trial id.
 */
package com.belvania.fieldtrials.siteselection

import com.google.common.collect.HashMultimap
import com.google.common.collect.SetMultimap
import com.belvania.fieldtrials.overview.data.SharedStore
import com.belvania.fieldtrials.backend.db.dao.DimensionDao
import com.belvania.fieldtrials.backend.db.dao.ScheduledVisitDao
import com.belvania.fieldtrials.backend.db.dao.StaffPermissionDao
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.utils.DatabaseUtils
import java.sql.SQLException

/**
 * Builds raw SQL under ORMLite's names, run on the shared store (SharedStore.rows maps the names). If staffPermission has any rows for the requested
 * trials, the results are narrowed by a permission join. Otherwise every matching row is returned.
 */
class TrialPermissionHandler(
    private val scheduledVisitDao: ScheduledVisitDao,
    private val dimensionDao: DimensionDao,
    private val permissionDao: StaffPermissionDao
) : TrialPermissionHandlerInterface {
    // tables
    private val datasetDimensionMetaTable = "datasetDimensionMeta"
    private val datasetDimensionMetaLimitToTable = "ddmLimitTo"
    private val dimensionMetaTable = "dimensionMeta"
    private val dimensionTable = "dimension"
    private val datasetTable = "dataset"
    private val scheduledVisitTable = "scheduledVisit"
    private val staffPermissionTable = "staffPermission"
    private val siteTable = "site"
    private val customerTable = "customer"
    private val partnerTable = "partner"

    // columns
    private val datasetDimensionMetaForeignKey = "datasetDimensionMeta_id"
    private val dimensionMetaForeignKey = "dimensionMeta_id"
    private val dimensionForeignKey = "dimension_id"
    private val datasetForeignKey = "dataset_id"
    private val trialForeignKey = "trial_id"
    private val siteForeignKey = "site_id"
    private val scheduledVisitForeignKey = "scheduledVisit_id"
    private val customerForeignKey = "customer_id"
    private val partnerForeignKey = "partner_id"

    private val idField = "_id"
    private val nameField = "name"
    private val latitudeField = "latitude"
    private val longitudeField = "longitude"
    private val slugField = "slug"
    private val useForPlotField = "useForPlot"
    /**
     * The name is wrapped in backticks because order is an SQL keyword; without them, the ORDER BY
     * and column references would not parse.
     */
    private val orderField = "`order`"

    // values
    private val siteSlug = "'site'"

    /**
     * Selects the id and trial of each dataset that has a datasetDimensionMeta row with useForPlot
     * = 1. The number of placeholders equals trialCount, so the caller must bind exactly that many
     * trial ids.
     */
    private fun plotLevelDatasetsQuery(trialCount: Int) =
        "SELECT ${datasetTable}.$idField, ${datasetTable}.$trialForeignKey" +
                "     FROM $datasetTable" +
                "     JOIN $datasetDimensionMetaTable ON $datasetDimensionMetaTable.$useForPlotField = 1 " +
                "        AND $datasetDimensionMetaTable.$datasetForeignKey = $datasetTable.$idField" +
                "     WHERE ${datasetTable}.$trialForeignKey IN ( ${DatabaseUtils.placeholders(trialCount)} ) "

    override fun getScheduledVisits(
        trialIds: List<String>
    ): List<ScheduledVisit> {
        // This is the only placeholder list in the query, so the args are just the trial ids in
        // order.
        val args = trialIds.toMutableList()

        // If any staffPermission row exists for any requested trial, the inner join applies to all
        // of them. Visits of trials that have no permission row then drop out.
        val permissionJoinClause = if (hasPermissionEntries(trialIds)) {
            permissionQueryClause(
                "$scheduledVisitTable.$trialForeignKey",
                scheduledVisitForeignKey,
                scheduledVisitTable
            )
        } else {
            ""
        }

        // DISTINCT is needed because the permission join can match several staffPermission rows
        // for one visit. For example, one row with a null scheduledVisit_id and one with a
        // matching id would otherwise return the visit twice.
        val query = "SELECT DISTINCT $scheduledVisitTable.* " +
                "FROM $scheduledVisitTable " +
                " $permissionJoinClause " +
                " WHERE $scheduledVisitTable.$trialForeignKey IN ( ${DatabaseUtils.placeholders(trialIds.size)} ) " +
                "ORDER BY $scheduledVisitTable.$orderField , $scheduledVisitTable.$idField"

        return SharedStore.scheduledVisitRows(query, args)
    }

    @Throws(SQLException::class)
    private fun getSitesQuery(trialIds: List<String>): Pair<String, List<String>> {
        val args = trialIds.toMutableList()

        val permissionJoinClause = if (hasPermissionEntries(trialIds)) {
            permissionQueryClause(
                "subQuery.$trialForeignKey",
                siteForeignKey,
                dimensionTable
            )
        } else {
            ""
        }

        // Column positions are fixed: 0 trial_id, 1 dimension id, 2 dimension name, 3 latitude, 4
        // longitude, 5 customer id, 6 customer name, 7 partner id, 8 partner name. The count of 9
        // passed to SharedStore.rows and the indexes in parseSiteRepresentationFromQueryResult
        // depend on this order. Customer and partner use LEFT JOINs, so columns 5 to 8 may be
        // null.
        val query = "SELECT DISTINCT subQuery.$trialForeignKey, $dimensionTable.$idField, $dimensionTable.$nameField, " +
                "$siteTable.$latitudeField, $siteTable.$longitudeField, " +
                "$customerTable.$idField, $customerTable.$nameField, " +
                "$partnerTable.$idField, $partnerTable.$nameField " +

                "FROM $dimensionTable " +
                "JOIN $dimensionMetaTable ON $dimensionMetaTable.$idField = $dimensionTable.$dimensionMetaForeignKey " +
                "JOIN $datasetDimensionMetaLimitToTable ON $datasetDimensionMetaLimitToTable.$dimensionForeignKey = $dimensionTable.$idField " +
                "JOIN $datasetDimensionMetaTable ON $datasetDimensionMetaTable.$idField = $datasetDimensionMetaLimitToTable.$datasetDimensionMetaForeignKey " +
                "JOIN ( ${plotLevelDatasetsQuery(trialIds.size)} ) subQuery " +
                "ON subQuery.$idField = $datasetDimensionMetaTable.$datasetForeignKey " +
                "JOIN $siteTable ON $siteTable.$dimensionForeignKey = $dimensionTable.$idField " +
                "LEFT JOIN $customerTable ON $siteTable.$customerForeignKey = $customerTable.$idField " +
                "LEFT JOIN $partnerTable ON $siteTable.$partnerForeignKey = $partnerTable.$idField  " +
                permissionJoinClause +
                " WHERE $dimensionMetaTable.$slugField = $siteSlug "

        return Pair(query, args)
    }

    /**
     * Columns 1 and 2 are asserted non-null. Latitude and longitude become null when the column is
     * null or empty, or when it does not parse; for example "12.5" gives 12.5 and "n/a" gives
     * null.
     */
    private fun parseSiteRepresentationFromQueryResult(
        resultColumns: Array<String?>
    ): SiteRepresentation = SiteRepresentation(
        resultColumns[1]!!,
        resultColumns[2]!!,
        if (resultColumns[3].isNullOrEmpty()) null else resultColumns[3]!!.toDoubleOrNull(),
        if (resultColumns[4].isNullOrEmpty()) null else resultColumns[4]!!.toDoubleOrNull(),
        resultColumns[5],
        resultColumns[6],
        resultColumns[7],
        resultColumns[8]
    )

    override fun getOrderedSites(trialId: String): List<SiteRepresentation> {
        val (query, args) = getSitesQuery(listOf(trialId))
        // The base query ends with a space after the slug literal, so ORDER BY can be appended
        // directly.
        val orderedQuery = "$query" +
                "ORDER BY $dimensionTable.$nameField, $dimensionTable.$idField"

        // Rows come back already sorted by dimension name and then id, and map keeps that order.
        return SharedStore.rows(orderedQuery, args, 9).map { resultColumns ->
            parseSiteRepresentationFromQueryResult(resultColumns)
        }
    }

    override fun getSites(
        trialIds: List<String>
    ): SetMultimap<String, SiteRepresentation> {

        // Unlike getOrderedSites, no ORDER BY is added, because the results go into an unordered
        // multimap.
        val (query, args) = getSitesQuery(trialIds)

        val queryResults =
            SharedStore.rows(query, args, 9).map { resultColumns ->
                val key = resultColumns[0]
                // Column 0, the trial id, becomes the key and is not part of SiteRepresentation.
                val site = parseSiteRepresentationFromQueryResult(resultColumns)

                Pair(key, site)
            }

        // HashMultimap stores a (trial id, site) pair only once when the SiteRepresentation values
        // are equal, so repeated rows collapse.
        val multiMap: SetMultimap<String, SiteRepresentation> = HashMultimap.create()
        queryResults.forEach { (key, value) -> multiMap.put(key, value) }

        return multiMap
    }

    @Throws(SQLException::class)
    private fun hasPermissionEntries(trialIds: List<String>): Boolean {
        val query =
            "SELECT * FROM $staffPermissionTable WHERE $staffPermissionTable.$trialForeignKey IN ( ${DatabaseUtils.placeholders(
                trialIds.size
            )} )"
        val queryResults = SharedStore.rows(query, trialIds, 1)
        return queryResults.isNotEmpty()
    }

    /**
     * Builds an inner join to staffPermission on the trial. A row passes if its field column is
     * NULL, which grants the whole trial, or equals the source table's _id. For sites, field is
     * site_id and it is compared with dimension._id; for visits, scheduledVisit_id is compared
     * with scheduledVisit._id.
     */
    private fun permissionQueryClause(
        trialIdClause: String,
        field: String,
        sourceTable: String
    ) =
        "JOIN $staffPermissionTable ON $staffPermissionTable.$trialForeignKey = $trialIdClause " +
                "AND ($staffPermissionTable.$field " +
                "IS NULL OR $staffPermissionTable.$field = $sourceTable.$idField )"
}
