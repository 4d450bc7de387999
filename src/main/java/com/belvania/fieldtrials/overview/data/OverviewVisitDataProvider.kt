/*
 * Builds the overview visit list of one trial by walking its scheduled visits, optionally narrowed
 * to the filter's selected visit ids. For each scheduled visit, the query rows select the datasets
 * and the filtered measurement descriptors. It then emits one OverviewVisit per stored visit and
 * one placeholder per requested site that has none. All visits of a scheduled visit share the same
 * dataset list and descriptor multimap. A single visitIndex counter runs across all scheduled
 * visits. The finished list is grouped by site id, using null when the last matched dataset has no
 * sites.
 */
package com.belvania.fieldtrials.overview.data

import com.google.common.base.Objects
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Iterables
import com.google.common.collect.LinkedHashMultimap
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.common.collect.Multimap
import com.google.common.collect.Sets
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.stmt.Where
import com.belvania.fieldtrials.backend.db.dao.BrameTorDao
import com.belvania.fieldtrials.backend.db.dao.VisitDao
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.Visit
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface
import com.belvania.fieldtrials.trials.ScheduledVisitDate
import java.sql.SQLException
import java.util.HashMap
import java.util.HashSet

/**
 * Default implementation of [OverviewVisitDataProviderInterface], which aggregates visit data
 * for a given trial, list of datasets, persistent filters, site ids, visit id, and the
 * relevant scheduled visit date. This data is ultimately fetched and returned in the form of an
 * [ArrayListMultimap] where the key value is the site id and the value is a list of
 * [OverviewVisit]s.
 */
class OverviewVisitDataProvider constructor(
    private val trialDetailProvider: TrialDetailProviderInterface,
    private val brameTorDao: BrameTorDao,
    private val visitDao: VisitDao
) : OverviewVisitDataProviderInterface {

    @Throws(SQLException::class)
    override fun fetch(
        trial: Trial,
        trialDatasets: List<Dataset>,
        filters: PersistentFilters,
        siteIds: Set<String>,
        visitId: String?,
        scheduledVisitDate: ScheduledVisitDate
    ): ArrayListMultimap<String?, OverviewVisit> {
        val overviewVisits = mutableListOf<OverviewVisit>()
        // Guava's uniqueIndex throws IllegalArgumentException when two datasets share an id, and
        // the !! fails on a null list element.
        val datasetsById: Map<String, Dataset> = Maps.uniqueIndex(trialDatasets) { it!!.id }
        var scheduledVisits: List<ScheduledVisit> =
            trialDetailProvider.getScheduledVisits(listOf(trial.id))

        // Filter by visitIds if they are set
        if (filters.selectedVisitIds.size > 0)
            // An empty selection leaves every scheduled visit in place, so filtering by visit id
            // only applies when at least one id is chosen.
            scheduledVisits = scheduledVisits.filter {
                filters.selectedVisitIds.contains(it.id)
            }

        // Running position of each overview visit across all scheduled visits
        var visitIndex = 0

        scheduledVisits.forEach { scheduledVisit ->

            var visitsForScheduledVisit: MutableList<OverviewVisit> = mutableListOf()
            val datasets = mutableListOf<Dataset>()
            // Values are kept per dataset in insertion order, which is the query's order, and an
            // equal dataset–descriptor pair is stored only once.
            val measurementsByDataset: Multimap<Dataset, MeasurementDescr> = LinkedHashMultimap.create()

            // Rows are (dataset id, measurement meta id), ordered so that a dataset's rows are adjacent
            var lastDataset: Dataset? = null
            // The first column of each row is matched against trialDatasets by id, and the second
            // against the ids in that dataset's nonRankingMMs.
            for (row in SharedStore.rows(
                "SELECT\n   mm.dataset_id,\n   mm._id\nFROM\n   scheduledvisitobservation o\n       JOIN\n   brametor mm ON mm._id = o.brameTor_id\n       JOIN\n   dataset ds ON ds._id = mm.dataset_id\nWHERE\n   o.scheduledVisit_id = ?\nORDER BY\n   ds.\"order\", ds._id, mm.\"order\", mm._id",
                listOf(scheduledVisit.id), 2
            )) {
                // Rows for datasets not passed in trialDatasets are skipped.
                val dataset = datasetsById[row[0]] ?: continue
                // If no entry matches, the row adds nothing, not even its dataset.
                val mm = Iterables.tryFind(dataset.nonRankingMMs) { it != null && it.id == row[1] }
                if (mm.isPresent) {
                    // First measurement of a dataset also adds the dataset's free dimensions
                    if (!Objects.equal(lastDataset, dataset)) {
                        // Comparing with lastDataset adds each dataset once only because its rows
                        // are adjacent: rows A, A, B add A and then B.
                        datasets.add(dataset)
                        for (meta in dataset.getFreeDatasetDimensionMetas(null)) {
                            val descr: MeasurementDescr = DDMMeasurementDescr(trial, meta)
                            // Free dimension descriptors come before the dataset's own
                            // measurements, and both must pass includeMM.
                            if (filters.includeMM(descr)) {
                                measurementsByDataset.put(dataset, descr)
                            }
                        }
                        lastDataset = dataset
                    }
                    val descr: MeasurementDescr = MMMeasurementDescr(mm.get())
                    if (filters.includeMM(descr)) {
                        measurementsByDataset.put(dataset, descr)
                    }
                }
            }

            // Only the last matched dataset decides this; if no row matched, lastDataset is null
            // and hasSites is false.
            val hasSites = lastDataset?.hasSites() == true
            // Without sites, all visits are grouped under a null site id
            val visitSiteIds: Set<String?> =
                if (hasSites) siteIds else Sets.newHashSet(*arrayOf<String?>(null))

            val visits: List<Visit> = SharedStore.visits(scheduledVisit, visitId)

            // Counts cover every fetched visit, including those at sites that are filtered out
            // below, and feed canAdd.
            val visitCountBySite = HashMap<String?, Int>()
            for (visit in visits) {
                val siteId = if (hasSites) visit.site?.id else null
                visitCountBySite[siteId] = (visitCountBySite[siteId] ?: 0) + 1
            }

            val sitesWithVisits = HashSet<String?>()
            for (visit in visits) {
                val siteId = if (hasSites) visit.site?.id else null
                // Without sites every visit maps to the null key, which is always in visitSiteIds,
                // so none is skipped here.
                if (!visitSiteIds.contains(siteId)) {
                    continue
                }
                sitesWithVisits.add(siteId)
                val date = scheduledVisitDate.forScheduledVisit(scheduledVisit, siteId)
                // A missing visit date falls back to the scheduled date for that site.
                visitsForScheduledVisit.add(
                    OverviewVisit(
                        visit.id, scheduledVisit, visitIndex, date, visit.date ?: date, siteId,
                        datasets, measurementsByDataset,
                        scheduledVisit.canAdd(visitCountBySite[siteId]), visit.markedCompleted
                    )
                )
                // The index only advances for emitted visits, so it stays contiguous across
                // scheduled visits until the date filter below.
                visitIndex++
            }

            // Sites without a stored visit get a placeholder main visit
            for (siteId in visitSiteIds) {
                // For example, with siteIds {s1, s2} and stored visits only at s1, a placeholder
                // is made for s2 alone.
                if (!sitesWithVisits.contains(siteId)) {
                    val mainVisitId = VisitDao.mainVisitId(scheduledVisit.id, siteId)
                    val date = scheduledVisitDate.forScheduledVisit(scheduledVisit, siteId)
                    // When a single visit is requested, a placeholder is kept only if its computed
                    // main visit id equals that id.
                    if (visitId != null && mainVisitId != visitId) {
                        continue
                    }
                    // The placeholder counts as one visit for canAdd, has no actual visit date and
                    // is not marked completed.
                    visitsForScheduledVisit.add(
                        OverviewVisit(
                            mainVisitId, scheduledVisit, visitIndex, date, null, siteId,
                            datasets, measurementsByDataset, scheduledVisit.canAdd(1), false
                        )
                    )
                    visitIndex++
                }
            }

            // The date filter runs after indexes are assigned, so surviving visits can have gaps
            // in visitIndex, and it is ignored when a specific visitId is requested.
            if (filters.date != null && visitId == null) {
                visitsForScheduledVisit = Lists.newArrayList(Iterables.filter(visitsForScheduledVisit) {
                    it != null && Objects.equal(it.visitDate, filters.date)
                })
            }
            overviewVisits.addAll(visitsForScheduledVisit)
        }

        // Per site, visits keep the order in which they were built: scheduled visit order, with
        // stored visits before placeholders.
        val visitsBySite = ArrayListMultimap.create<String?, OverviewVisit>()
        for (overviewVisit in overviewVisits) {
            visitsBySite.put(overviewVisit.siteId, overviewVisit)
        }
        return visitsBySite
    }
}
