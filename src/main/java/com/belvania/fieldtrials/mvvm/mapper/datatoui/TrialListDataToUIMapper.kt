/*
 * Turns stored trial and visit data into item models for the trial list screen. The first map
 * builds one TrialItemData from an index row and wires its click callbacks to the selection,
 * sync-toggle and navigation use cases. The second map groups each scheduled visit's sites by
 * their computed date, counts measurements per group, sorts the groups with SortableVisit, can
 * drop completed ones, and then builds VisitItemData. siteString and isNextToCollect work from
 * that sorted, filtered list to build the site label and the next-to-collect flag.
 */
package com.belvania.fieldtrials.mvvm.mapper.datatoui

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.util.Pair
import com.google.common.collect.Maps
import com.google.common.collect.Multimap
import com.google.common.collect.MultimapBuilder
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.backend.db.dao.VisitDao
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.persistence.models.TrialIndexDataModel
import com.belvania.fieldtrials.mvvm.persistence.models.legacy.SyncedTrialsDataModel
import com.belvania.fieldtrials.mvvm.usecase.navigation.SelectTrialUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartOverviewUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleSyncEnablingUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleTrialSelectionUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialItemData
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.VisitItemData
import com.belvania.fieldtrials.siteselection.DataCollectionStatus
import com.belvania.fieldtrials.siteselection.SiteRepresentation
import com.belvania.fieldtrials.utils.DateUtils
import com.belvania.fieldtrials.utils.FormattingUtils
import java.util.Date
import java.util.Locale

object TrialListDataToUIMapper {

    fun map(
        dataModel: TrialIndexDataModel,
        toggleSyncOn: Boolean,
        syncEnabled: Boolean?,
        measurementsCount: Int?,
        measurementsToCollect: Int?,
        selectTrialUseCase: SelectTrialUseCase,
        toggleTrialSelectionUseCase: ToggleTrialSelectionUseCase,
        toggleSyncEnablingUseCase: ToggleSyncEnablingUseCase
    ): TrialItemData {
        // A non-null syncEnabled overrides the stored flag. For example, a stored true with an
        // override of false gives isSelected = false, and the toggle branch below then targets
        // true.
        val currentSyncEnabled = syncEnabled ?: dataModel.syncEnabled
        return TrialItemData(
            id = dataModel.id,
            name = dataModel.name,
            crop = dataModel.cropName,
            group = dataModel.trialTypeName,
            description = dataModel.description,
            scheduledPlantingDate = DateUtils.formatDate(dataModel.scheduledPlantingDate),
            itemTaken = measurementsCount,
            itemTotal = measurementsToCollect,
            isSelected = currentSyncEnabled,
            isAllSelected = toggleSyncOn,
            onItemClick = { trialId: String ->
                if (dataModel.syncEnabled && !toggleSyncOn) {
                    // This branch tests the stored dataModel.syncEnabled, not currentSyncEnabled,
                    // so only a trial stored as sync-enabled opens directly. While toggleSyncOn is
                    // true, neither branch runs and a click does nothing.
                    selectTrialUseCase.execute(trialId = trialId)
                } else if (!toggleSyncOn) {
                    // Flips the selection relative to the effective state, so a trial shown
                    // unselected is asked to become selected.
                    toggleTrialSelectionUseCase.execute(trialId = trialId, toggle = !currentSyncEnabled)
                }
            },
            onToggleAllButtonClick = { toggleSyncEnablingUseCase.execute() },
            onSelectionToggle = { trialId: String, isChecked: Boolean -> toggleTrialSelectionUseCase.execute(trialId = trialId, toggle = isChecked) }
        )
    }

    fun map(
        syncedTrials: SyncedTrialsDataModel,
        hideCompletedVisits: Boolean,
        resourceProvider: ResourceProviderInterface,
        selectTrialUseCase: SelectTrialUseCase,
        startOverviewUseCase: StartOverviewUseCase
    ): List<VisitItemData> {
        // Index trials by their id
        val trialsById = Maps.uniqueIndex(syncedTrials.trials) { trial -> trial?.id }

        val sites = syncedTrials.sites
        val scheduledVisitDates = syncedTrials.scheduledVisitDates
        val totalMeasurementCounter = syncedTrials.totalMeasurementCounter
        val scheduledVisits = syncedTrials.scheduledVisits
        val takenMeasurementCounter = syncedTrials.takenMeasurementCounter

        // Missing visit dates, or either measurement counter, yields no rows at all rather than a
        // partial list.
        if (scheduledVisitDates == null) {
            return emptyList()
        }

        if (totalMeasurementCounter == null || takenMeasurementCounter == null) {
            return emptyList()
        }

        // Keys are (visit, date) pairs in a hash multimap, so sites that share the same visit and
        // date fall into one entry. For example, visit V with sites A and B on d1 and site C on d2
        // becomes two rows: (V, d1) → [A, B] and (V, d2) → [C].
        val visitsBySites: Multimap<Pair<ScheduledVisit, Date?>, SiteRepresentation?> =
            MultimapBuilder.hashKeys().arrayListValues().build()

        for (visit in scheduledVisits) {
            // Per-site rows are built only when the trial has sites and the total counter reports
            // sites for this trial and visit. Otherwise the visit gets one row dated without a
            // site.
            if (sites.containsKey(visit.trial.id) && totalMeasurementCounter.hasSites(visit.trial.id, visit.id)) {
                for (site in sites[visit.trial.id]) {
                    val date: Date? = scheduledVisitDates.forScheduledVisit(visit, site.id)
                    visitsBySites.put(Pair<ScheduledVisit, Date?>(visit, date), site)
                }
            } else {
                val visitDate: Date? = scheduledVisitDates.forScheduledVisit(visit, null)
                // The null value stands for "no site" and is removed by filterNotNull later, which
                // leaves that row with an empty site list.
                visitsBySites.put(Pair<ScheduledVisit, Date?>(visit, visitDate), null)
            }
        }

        // asMap gives each key its collected sites. An entry whose trial id is missing from
        // trialsById is dropped by mapNotNull.
        val sortableVisits = visitsBySites
            .asMap()
            .entries
            .mapNotNull { (key, value) ->
                key.first?.let { visit ->
                    trialsById[visit.trial.id]?.let { trial ->

                        val totalCount = totalMeasurementCounter.count(
                            trial.id,
                            visit.id,
                            value.filterNotNull().map { site -> site.id },
                            false
                        )
                        // The total count is given site ids and false, while the taken count is
                        // given a null argument and the site objects. The taken result is widened
                        // to Long to match SortableVisit.
                        val takenCount = takenMeasurementCounter.count(
                            trial.id,
                            visit.id,
                            null,
                            value.filterNotNull()
                        )
                        SortableVisit(
                            trial,
                            visit,
                            value.filterNotNull(),
                            key.second,
                            totalCount,
                            takenCount.toLong()
                        )
                    }
                }
            }.sorted()

        // Hide completed visits if not wished otherwise
        val hiddenCompletedVisits: List<SortableVisit> = if (hideCompletedVisits) {
            // Only rows classified DONE are removed. Filtering after sorting keeps the order that
            // isNextToCollect depends on.
            sortableVisits.filter { visit -> DataCollectionStatus.forDate(visit.date, visit.takenCount, visit.totalCount) != DataCollectionStatus.DONE }
        } else {
            sortableVisits
        }

        // index refers to a position in the filtered list, so the next-to-collect flag is judged
        // only among the rows that remain visible.
        return hiddenCompletedVisits
            .mapIndexed { index, visit ->
                VisitItemData(
                    id = visit.visit.id,
                    name = String.format(Locale.getDefault(), "%s - %s", visit.trial.name, visit.visit.name),
                    nextToCollect = isNextToCollect(index, hiddenCompletedVisits),
                    scheduledFor = visit.date?.let {
                        val formatDate = DateUtils.formatDate(it)
                        // scheduledFor stays null when the row has no date.
                        resourceProvider.getString(R.string.scheduled_for, formatDate)
                    },
                    site = siteString(visit, resourceProvider, startOverviewUseCase),
                    progress = if (visit.totalCount == 0L) null else FormattingUtils.formatFraction(visit.takenCount, visit.totalCount),
                    onItemClick = {
                        /* start trial overview if needed */
                        if (visit.visit.canAdd(null) || visit.sites.size > 1) {
                            // A visit that can add sites, or that has several sites, opens trial
                            // selection. A single site goes straight to that site's overview, and
                            // no sites goes to the overview with a null site.
                            selectTrialUseCase.execute(visit.trial.id)
                        } else if (visit.sites.size == 1) {
                            val site = visit.sites.first()
                            startOverviewUseCase.execute(
                                trialId = visit.trial.id,
                                visitId = VisitDao.mainVisitId(visit.visit.id, site.id),
                                siteId = site.id
                            )
                        } else {
                            startOverviewUseCase.execute(
                                trialId = visit.trial.id,
                                visitId = VisitDao.mainVisitId(visit.visit.id, null),
                                siteId = null
                            )
                        }
                    }
                )
            }
    }

    /**
     * Returns an empty string for no sites and a fixed message for more than five. When the visit
     * can add sites, it returns plain comma-separated names. Otherwise each name becomes a
     * clickable span that opens that site's overview.
     */
    private fun siteString(
        sortableVisit: SortableVisit,
        resourceProvider: ResourceProviderInterface,
        startOverviewUseCase: StartOverviewUseCase
    ): CharSequence {
        val sites = sortableVisit.sites
        val visit = sortableVisit.visit
        if (sites.isEmpty()) {
            return ""
        }

        val sortedSites = sites.toMutableList()
        // Sorting works on a copy, so the sites list held by sortableVisit keeps its order.
        sortedSites.sortWith { o1, o2 -> o1.name.compareTo(o2.name) }

        return if (sortedSites.size > 5) {
            resourceProvider.getString(R.string.more_than_5_sites)
        } else if (visit.canAdd(null)) {
            sortedSites.joinToString(", ") { site -> site.name }
        } else {
            // Each site name is a clickable span opening the overview for that site
            val result = SpannableStringBuilder()
            // index tracks the character offset where the next name starts in result. For example,
            // with "A1" then "B", the first span covers 0..2 and index becomes 2. The separator
            // then moves it to 4, so "B" covers 4..5.
            var index = 0
            for (site in sortedSites) {
                if (index > 0) {
                    result.append(", ")
                    index += 2
                }
                result.append(site.name)
                result.setSpan(
                    object : ClickableSpan() {
                        // Each span captures its own site, so a click opens the overview for the
                        // name that was tapped.
                        override fun onClick(widget: View) {
                            startOverviewUseCase.execute(
                                trialId = sortableVisit.trial.id,
                                visitId = VisitDao.mainVisitId(visit.id, site.id),
                                siteId = site.id
                            )
                        }
                    },
                    index, index + site.name.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                index += site.name.length
            }
            result
        }
    }

    /**
     * A visit is flagged only if its date gives a non-negative diffDays from now. Its predecessor
     * in the sorted list must also have no date or a negative difference. With null dates sorted
     * first, this marks the visit at the boundary where differences turn non-negative. A later
     * visit on the same date as a flagged one is not flagged.
     */
    private fun isNextToCollect(idx: Int, sortedVisits: List<SortableVisit>): Boolean {
        val thisVisitDate = sortedVisits[idx].date
        if (thisVisitDate == null) {
            return false
        }

        val now = Date()
        if (DateUtils.diffDays(now, thisVisitDate) < 0) {
            return false
        }

        if (idx > 0) {
            val prevVisitDate = sortedVisits[idx - 1].date
            if (prevVisitDate != null) {
                if (DateUtils.diffDays(now, prevVisitDate) >= 0) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * Orders rows with null dates first, then by ascending date, then by trial name, then by
     * visit.order.
     */
    internal class SortableVisit(
        val trial: Trial,
        val visit: ScheduledVisit,
        val sites: List<SiteRepresentation>,
        val date: Date?,
        val totalCount: Long,
        val takenCount: Long
    ) : Comparable<SortableVisit> {

        override fun compareTo(other: SortableVisit): Int {
            // null dates go first
            val comp = if (date == null && other.date == null) {
                // Two undated rows compare equal here, so their order falls to trial name and
                // visit order.
                0
            } else if (date == null) {
                -1
            } else if (other.date == null) {
                1
            } else {
                // The Long millisecond difference is clamped to -1..1 before toInt. Thirty days is
                // 2,592,000,000 ms, which is larger than Int.MAX_VALUE, and a plain toInt would
                // wrap it to a negative value and reverse the order.
                val timeDelta = date!!.time - other.date!!.time
                Math.max(-1L, Math.min(1L, timeDelta)).toInt()
            }
            return if (comp != 0) {
                // sort by date
                comp
            } else {
                // Rows with the same date are grouped by trial name in natural String order, which
                // is case-sensitive.
                val compName = trial.name.compareTo(other.trial.name)
                if (compName != 0) {
                    compName
                } else visit.order - other.visit.order
                // sort by visit order in case of tie
            }
        }
    }
}
