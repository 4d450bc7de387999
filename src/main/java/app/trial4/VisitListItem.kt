/*
 * Models one entry of a visit list, either a scheduled visit with no actual visit of its own or an
 * actual visit, which is then read from the first element of actualVisits. Neighbouring dates
 * decide how the entry is drawn in a date run, and the scheduled visit's count limit and per-site
 * visit counts decide whether it is actionable. Status and completion counts come from queries
 * built with the trial id, scheduled visit id and site ids. Filters then decide visibility and
 * which menu actions are offered.
 */
package app.trial4

import app.api.requests.ApiRequests
import app.chart.DataState
import app.api.requests.BooleanApiRequests
import app.core.today
import app.data2.ScheduledVisitDataProvider
import app.data2.SiteRepresentation
import app.models.ScheduledVisitModel
import app.models.VisitModel
import app.plot.filter.TrialFilterModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDate

data class VisitListItem(
    val isScheduledVisit: Boolean,
    val scheduledVisit: ScheduledVisitModel,
    val actualVisits: List<VisitModel>,
    val date: LocalDate?,
    val trialModel: IdAndName,
    val sites: List<SiteRepresentation>
) {
    /**
     * Places this entry in a run of equal dates; for example, previous equal to date and next
     * different gives END, while a null date always gives SINGLE.
     */
    fun getTrialPosition(
        previous: LocalDate?,
        next: LocalDate?
    ): DateViewType =
        when {
            date == null -> DateViewType.SINGLE
            date != previous && date != next -> DateViewType.SINGLE
            date != previous && date == next -> DateViewType.START
            date == previous && date == next -> DateViewType.MIDDLE
            date == previous && date != next -> DateViewType.END
            else -> DateViewType.SINGLE
        }

    /**
     * Each action carries a fixed string name, and the highlight actions take isSelected from the
     * current filters.
     */
    sealed class VisitAction(
        val name: String
    ) {
        abstract val isSelected: Boolean
        data class Delete(override val isSelected: Boolean = false) : VisitAction("delete")
        data class HighlightSite(override val isSelected: Boolean) : VisitAction("highlight_site")
        data class HighlightTrial(override val isSelected: Boolean) : VisitAction("highlight_trial")
        data class HighlightVisitTypeAndTrial(override val isSelected: Boolean) :
            VisitAction("highlight_visit_type_and_trial")
        data class MarkCompleted(override val isSelected: Boolean = false) :
            VisitAction("set_complete")
        data class MarkNotCompleted(override val isSelected: Boolean = false) :
            VisitAction("unset_complete")
        data class NavigateToSite(override val isSelected: Boolean = false) :
            VisitAction("navigate_to_site")
    }

    /**
     * Actual visits are always actionable; scheduled ones only while some site is below the visit
     * count limit.
     */
    val isActionable: Boolean
        get() =
            !isScheduledVisit || hasUnderfilledSite

    val hasUnderfilledSite: Boolean
        get() {
            if (!isScheduledVisit) return false

            // With no count limit, every scheduled visit counts as underfilled.
            val minSitesPerVisit = scheduledVisit.maxVisitsCount ?: return true

            // Group actual visits by site
            val actualMeasurementsPerSite = actualVisits.groupBy { it.siteId }
            // For example, with a limit of 2 and sites A and B, where only A has two visits, B's
            // count of 0 makes this true; an empty site list gives false.
            return sites.any { site ->
                (actualMeasurementsPerSite[site.id]?.size ?: 0) < minSitesPerVisit
            }
        }

    /**
     * Compares the first actual visit's id with the id the getter returns for that visit.
     */
    fun isMainVisitMismatched(mainVisitIdGetter: (VisitModel) -> String): Boolean {
        if (isScheduledVisit) return false

        // For actual-visit entries actualVisits must not be empty, because first() throws on an
        // empty list.
        val firstVisit = actualVisits.first()
        return firstVisit.id != mainVisitIdGetter(firstVisit)
    }

    // Today's epoch millis when this item's date lies before today and the max date does not
    fun computeEpochMillis(todayDate: LocalDate, plotMaxDate: LocalDate?): Long? {
        val localDate = this.date
        // A date is kept only if it lies before today and any max date is today or later.
        val firstDate =
            localDate?.takeIf { it < todayDate && (plotMaxDate == null || plotMaxDate >= todayDate) }

        // The item's own date is not used here; the result is today's epoch day count times
        // 86,400,000, so day 1 gives 86,400,000.
        return firstDate?.let { todayDate.toEpochDays() * (24 * 60 * 60 * 1000L) }
    }

    fun getCompletionCounts(
        takenCounter: ApiRequests,
        totalCounter: BooleanApiRequests,
        dataProvider: ScheduledVisitDataProvider
    ): StateFlow<DataState<String?>> {
        // Scheduled entries pass a null visit id, and that null also sets the flag for the total
        // query to false.
        val actualVisitId = if (isScheduledVisit) {
            null
        } else {
            actualVisits.first().id
        }

        val hasActualVisit = actualVisitId != null

        val takenQuery = takenCounter.buildTextQuery(
            trialModel.id,
            scheduledVisit.id,
            sites.map { it.id },
            actualVisitId
        )

        val totalQuery = totalCounter.buildFlagQuery(
            trialModel.id,
            scheduledVisit.id,
            sites.map { it.id },
            hasActualVisit
        )

        // The provider combines the taken and total queries into one state flow of an optional
        // text value.
        return dataProvider.countsOf(takenQuery, totalQuery)
    }

    fun getVisitStatus(
        takenMeasurementsCounter: ApiRequests,
        totalMeasurementsCounter: BooleanApiRequests,
    ): CountState {
        // These checks run in order, so a missing date gives UNKNOWN and a future date gives
        // FUTURE before completion is looked at.
        if (date == null) {
            return CountState.UNKNOWN
        }
        if (date > LocalDate.today) {
            return CountState.FUTURE
        }
        // A completed actual visit is DONE without building any query.
        if (!isScheduledVisit && actualVisits.first().isCompleted) {
            return CountState.DONE
        }

        val actualVisitId = if (isScheduledVisit) {
            null
        } else {
            actualVisits.first().id
        }

        val hasActualVisit = actualVisitId != null


        val takenQuery = takenMeasurementsCounter.buildTextQuery(
            trialModel.id,
            scheduledVisit.id,
            sites.map { it.id },
            actualVisitId
        )

        val totalQuery = totalMeasurementsCounter.buildFlagQuery(
            trialModel.id,
            scheduledVisit.id,
            sites.map { it.id },
            hasActualVisit
        )

        // Equal query values mean DONE; any other result on a past or current date is LATE.
        if (takenQuery.value == totalQuery.value) {
            return CountState.DONE
        }
        return CountState.LATE
    }

    fun matchesFilters(
        filters: TrialFilterModel,
        takenMeasurementsCounter: ApiRequests,
        totalMeasurementsCounter: BooleanApiRequests,
    ): Boolean {
        // all() is true on an empty list, so with hideCompleted an entry with no actual visits is
        // hidden.
        if (filters.hideCompleted && actualVisits.all { visit -> visit.isCompleted || getVisitStatus(
                takenMeasurementsCounter,
                totalMeasurementsCounter
            ) == CountState.DONE }) return false
        if (filters.selectedTrialIds.isNotEmpty() &&
            filters.selectedTrialIds.none { it == trialModel.id }
        ) return false
        // Site filters are matched against site names, while trial filters are matched against
        // trial ids.
        if (filters.selectedSiteIds.isNotEmpty() &&
            !sites.any { site ->
                filters.selectedSiteIds.any { it == site.name }
            }) return false
        if (filters.selectedVisits.isNotEmpty() &&
            filters.selectedVisits.none { it == scheduledVisit.name }
        ) return false
        // The search text is matched case-insensitively against the trial name or the scheduled
        // visit name, and either one matching keeps the entry.
        if (filters.searchQuery.isNotEmpty() &&
            !trialModel.name
                .contains(filters.searchQuery, ignoreCase = true) &&
            !scheduledVisit.name
                .contains(filters.searchQuery, ignoreCase = true)
        ) return false

        return true
    }

    fun buildActions(
        filters: TrialFilterModel,
        mainVisitIdGetter: (VisitModel) -> String
    ): List<VisitAction> = buildList {
        // Actions are added in a fixed order: optional delete, the completion toggle, three
        // highlights, then optional navigation.
        if (isMainVisitMismatched(mainVisitIdGetter)) {
            add(VisitAction.Delete())
        }
        // With no actual visits the toggle offers MarkCompleted.
        if (actualVisits.firstOrNull()?.isCompleted == true) {
            add(VisitAction.MarkNotCompleted())
        } else {
            add(VisitAction.MarkCompleted())
        }
        // Each highlight is selected only when highlightFiltered is on and the matching filter
        // contains this entry.
        add(
            VisitAction.HighlightTrial(
                filters.selectedTrialIds.any { it == trialModel.id } && filters.highlightFiltered
            )
        )
        add(
            VisitAction.HighlightSite(
                sites.any { site ->
                    filters.selectedSiteIds.contains(site.id)
                } && filters.highlightFiltered
            )
        )
        add(
            VisitAction.HighlightVisitTypeAndTrial(
                filters.selectedVisits.any { it == scheduledVisit.name } &&
                        filters.selectedTrialIds.any { it == trialModel.id } &&
                        filters.highlightFiltered
            )
        )
        // Navigation needs both coordinates on the first site; with no sites it is left out.
        if (sites.firstOrNull()?.longitude != null &&
            sites.firstOrNull()?.latitude != null
        ) {
            add(VisitAction.NavigateToSite())
        }
    }
}
