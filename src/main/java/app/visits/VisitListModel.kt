package app.visits

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.api.requests.ApiRequests
import app.api.requests.BooleanApiRequests
import app.chart.DataState
import app.chart.DatasetWithDetails
import app.chart.SiteSelectionDataModel
import app.core.Formatter
import app.core.IdGenerator
import app.core.MessageKey
import app.core.MessageResolver
import app.data2.SiteRepresentation
import app.messages.android.DateConverter
import app.models.OverviewVisitModel
import app.models.SyncState
import app.models.VisitModel
import app.repository.SyncGateway
import app.trial4.OverviewVisitItem
import app.trial4.RowType
import com.belvania.fieldtrials.siteselection.DataCollectionStatus
import fields.UiField
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate

/**
 * The site selection list: HEADER rows (one per site, when the trial shows site headers) and ITEM
 * rows (visits, a "no visit" row for a site without visits, and an "all visits" row). allItems
 * comes from the loaded data; items is its filtered view, and every int index taken by the
 * accessors refers to items, the rows uiState shows.
 *
 * Counts come from the taken (counters) and total (sampleSequences) measurement counters; visit
 * changes are written through visitStorageHandler, and each callback gets whether the write
 * succeeded.
 */
class VisitListModel(
    private val visitStorageHandler: SyncGateway,
    private val counters: ApiRequests,
    private val sampleSequences: BooleanApiRequests,
    private val uuidProvider: IdGenerator,
    private val dateFormatter: Formatter,
    private val stringProvider: MessageResolver,
    private val logger: Logger,
    private val speciesStudies: SiteSelectionDataModel,
    initialSearchTerm: String?,
    initialExcludeDone: Boolean,
) {
    private val trial = speciesStudies.trial
    private val allItems: List<OverviewVisitItem> = speciesStudies.allItems
    private var items: List<OverviewVisitItem> = allItems
    private val hasDates = speciesStudies.visitIdsIfHasDate.toMutableSet()
    private val expandedSites = speciesStudies.expandedSiteIds.filterNotNull().toMutableSet()
    private val scheduledVisitIds = speciesStudies.scheduledVisitIds.mapNotNull { it.toIntOrNull() }
    private var hasCollapsedItems = false
    private var searchTerm = initialSearchTerm ?: ""
    private var excludeDone = initialExcludeDone

    /** Writes run here; callbacks are called on the main thread. */
    private val scope = MainScope()

    /** Each row's count flows, built once per row and kept across filtering. */
    private val rowStates = HashMap<OverviewVisitItem, SiteSelectionUiModel>()

    private val rows = MutableStateFlow<List<SiteSelectionUiModel>>(emptyList())
    val uiState: StateFlow<List<SiteSelectionUiModel>> = rows.asStateFlow()

    /** Site headers collapse only when there are more than 20 rows; see applyFilter. */
    val isCollapsible: Boolean
        get() = hasCollapsedItems

    init {
        applyFilter(excludeDone, searchTerm)
        // Whether a visit's measurements are all taken is known only once its counts have loaded;
        // while done visits are excluded, the rows are filtered again as the counts arrive.
        val statuses = allItems.filter { it.visit != null }.map { rowState(it).dataCollectionStatus }
        if (statuses.isNotEmpty()) {
            scope.launch {
                combine(statuses) { it.toList() }.collect {
                    if (excludeDone) applyFilter(excludeDone, searchTerm)
                }
            }
        }
    }

    fun getSearchTerm(): String = searchTerm

    /** Whether rows of done or completed visits are left out. */
    fun isExcludeDone(): Boolean = excludeDone

    /** The ids of the sites whose header is expanded. */
    fun getCollapsedKeys(): Set<String> = HashSet(expandedSites)

    /**
     * Two passes, as the list shows them: done/search filter, then collapse. A row is dropped by
     * excludeDone only when its visit is completed or all its measurements are taken; matching is
     * case-insensitive on the site name or the visit name. Headers and rows without a site or a
     * visit always pass the search.
     */
    fun applyFilter(excludeDone: Boolean, search: String) {
        this.excludeDone = excludeDone
        this.searchTerm = search
        val query = search.lowercase()

        var filtered = allItems
        if (excludeDone || query.isNotEmpty()) {
            filtered = filtered.filter { item ->
                val visit = item.visit
                val keptByDone = !excludeDone || visit == null ||
                    !(visit.isCompleted || rowState(item).dataCollectionStatus.value.value == DataCollectionStatus.DONE)
                val site = item.site
                val siteMatches = site != null && site.name.lowercase().contains(query)
                val visitMatches = visit != null && visit.name.lowercase().contains(query)
                val keptBySearch = query.isEmpty() || site == null || visit == null || siteMatches || visitMatches
                keptByDone && keptBySearch
            }
        }

        hasCollapsedItems = filtered.size > 20 && speciesStudies.hasHeaders
        if (hasCollapsedItems) {
            filtered = filtered.filter { item ->
                item.type == RowType.HEADER || item.site == null || expandedSites.contains(item.site.siteId)
            }
        }

        items = filtered
        rows.value = filtered.map { rowState(it) }
    }

    fun getItemType(position: Int): RowType = items[position].type

    fun isHeaderAt(position: Int): Boolean = items[position].type == RowType.HEADER

    /** Only headers of real sites expand; refiltering rebuilds the rows, so positions shift. */
    fun toggleHeader(position: Int) {
        val item = items[position]
        val site = item.site
        if (item.type == RowType.HEADER && site != null) {
            if (!expandedSites.remove(site.siteId)) {
                expandedSites.add(site.siteId)
            }
            applyFilter(excludeDone, searchTerm)
        }
    }

    fun getItemDetails(position: Int): SiteRepresentation? = items[position].site

    fun getVisit(position: Int): OverviewVisitModel? = items[position].visit

    /** The dataset the list was opened for; null when it was opened for the whole trial. */
    fun getSettings(): DatasetWithDetails? = speciesStudies.datasetWithDetails

    /** Latitude and longitude of the row's site; null without a site or a full location. */
    fun getCoordinates(position: Int): Pair<Double, Double>? {
        val site = items[position].site ?: return null
        val latitude = site.latitude ?: return null
        val longitude = site.longitude ?: return null
        return Pair(latitude, longitude)
    }

    /** The search box shows only when the trial has sites; the placeholder row has none. */
    fun lastHasDetails(): Boolean = allItems.isNotEmpty() && allItems[0].site != null

    /** The exclude-done switch shows only for trials with scheduled visits. */
    fun hasExtras(): Boolean = scheduledVisitIds.isNotEmpty()

    /** Whether the add-site button shows: never for a preview trial. */
    fun canExport(): Boolean = !trial.isPreviewState() && speciesStudies.canCreateSite

    /**
     * A row of the list may read these once more after a filter dropped rows (before the list drops it): a position
     * past the rows has no visit.
     */
    fun canDuplicate(position: Int): Boolean {
        val visit = items.getOrNull(position)?.visit
        return visit != null && visit.canAdd && !trial.isPreviewState()
    }

    fun canDelete(position: Int): Boolean {
        val visit = items.getOrNull(position)?.visit
        return visit != null && visit.canDelete && !trial.isPreviewState()
    }

    /** A date is asked for only when the visit has no stored date and the visit asks for one. */
    fun isPendingDelete(visit: OverviewVisitModel): Boolean =
        !hasDates.contains(visit.id) && visit.shouldShowDatePopup

    /**
     * Stores the visit's date, creating the visit row if needed. A preview trial saves nothing and
     * the callback gets false.
     */
    fun setVisitDate(visit: OverviewVisitModel, date: LocalDate, callback: (Boolean) -> Unit) {
        if (trial.isPreviewState()) {
            callback(false)
            return
        }
        val visitId = visit.id ?: uuidProvider.newUuid()
        // Recorded at once, so isPendingDelete turns false without reloading.
        val added = hasDates.add(visitId)
        write({ ok -> if (!ok && added) hasDates.remove(visitId); callback(ok) }, { AnalyticEvent.updateVisitStatusFailed(it, visitId) }) {
            visitStorageHandler.commitVisit(toVisitModel(visit, visitId), date)
        }
    }

    /** Marks the visit completed or not; a visit without an id has no row to mark. */
    fun markVisitDone(visit: OverviewVisitModel, isCompleted: Boolean, callback: (Boolean) -> Unit) {
        val visitId = visit.id
        if (visitId == null) {
            callback(false)
            return
        }
        write(callback, { AnalyticEvent.updateVisitStatusFailed(it, visitId) }) {
            visitStorageHandler.saveVisit(toVisitModel(visit, visitId), isCompleted)
        }
    }

    /**
     * Deletes the visit with its facts and extras. For a preview trial this returns without calling
     * back; a visit without an id was never stored, so there is nothing to delete.
     */
    fun deleteVisitAsync(visit: OverviewVisitModel, callback: (Boolean) -> Unit) {
        if (trial.isPreviewState()) return
        val visitId = visit.id
        if (visitId == null) {
            callback(true)
            return
        }
        write(callback, { AnalyticEvent.deleteVisitFailed(it, visitId) }) {
            visitStorageHandler.deleteVisit(visitId)
        }
    }

    /**
     * Stores the visit if it is not stored yet, then a new visit of the same scheduled visit and
     * site. For a preview trial this returns without calling back.
     */
    fun duplicateVisitAsync(visit: OverviewVisitModel, callback: (Boolean) -> Unit) {
        if (trial.isPreviewState()) return
        val visitId = visit.id
        write(callback, { AnalyticEvent.duplicateVisitFailed(it, visitId ?: "") }) {
            if (visitId != null) {
                visitStorageHandler.persistVisit(toVisitModel(visit, visitId))
            }
            visitStorageHandler.persistVisit(toVisitModel(visit, uuidProvider.newUuid()))
        }
    }

    private fun write(callback: (Boolean) -> Unit, failure: (Exception) -> AnalyticEvent, block: suspend () -> Unit) {
        scope.launch {
            val result = try {
                block()
                true
            } catch (e: Exception) {
                logger.logError(e)
                logger.log(failure(e))
                false
            }
            callback(result)
        }
    }

    private fun toVisitModel(visit: OverviewVisitModel, visitId: String): VisitModel =
        VisitModel(
            id = visitId,
            date = visit.actualDate,
            timestamp = Clock.System.now(),
            createdTimestamp = Clock.System.now(),
            state = SyncState.DRAFT,
            isDeleted = false,
            isCompleted = visit.isCompleted,
            historyId = uuidProvider.newUuid(),
            scheduledVisitId = visit.scheduledVisitId ?: 0,
            siteId = visit.siteId,
        )

    private fun rowState(item: OverviewVisitItem): SiteSelectionUiModel {
        val row = rowStates.getOrPut(item) { buildRow(item) }
        val isExpanded = item.type == RowType.HEADER && (item.site == null || expandedSites.contains(item.site.siteId))
        return if (row.isExpanded == isExpanded) row else row.copy(isExpanded = isExpanded)
    }

    private fun buildRow(item: OverviewVisitItem): SiteSelectionUiModel {
        val visit = item.visit
        val site = item.site
        val isPreview = trial.isPreviewState()
        val (taken, total) = countFlows(item)
        val counts = combine(taken, total) { t, n ->
            val takenCount = t.dataOrNull
            val totalCount = n.dataOrNull
            // Shown as the number of measurements still missing; hidden while loading and when the
            // row has no measurements.
            if (takenCount == null || totalCount == null) UiField<Int>(null, false)
            else UiField(totalCount - takenCount, totalCount > 0)
        }.stateIn(scope, SharingStarted.Eagerly, UiField<Int>(null, false))
        val dataCollectionStatus = combine(taken, total) { t, n ->
            val takenCount = t.dataOrNull ?: 0
            val totalCount = n.dataOrNull
            if (totalCount == null) UiField<DataCollectionStatus>(null, visit != null)
            else UiField(
                DataCollectionStatus.forDate(visit?.scheduledDate?.let { DateConverter.toDate(it) }, takenCount.toLong(), totalCount.toLong()),
                visit != null
            )
        }.stateIn(scope, SharingStarted.Eagerly, UiField<DataCollectionStatus>(null, visit != null))
        val status = combine(taken, total) { t, n ->
            if (visit == null) {
                UiField<String>(null, false)
            } else {
                val takenCount = t.dataOrNull
                val totalCount = n.dataOrNull
                // A visit counts as complete when it is marked completed or all its measurements
                // are taken.
                val isDone = visit.isCompleted || (takenCount != null && totalCount != null && takenCount >= totalCount)
                UiField(stringProvider.getString(if (isDone) MessageKey.COMPLETE else MessageKey.INCOMPLETE), true)
            }
        }.stateIn(scope, SharingStarted.Eagerly, UiField<String>(null, false))

        val canDuplicate = visit != null && visit.canAdd && !isPreview
        val canDelete = visit != null && visit.canDelete && !isPreview
        val canMarkCompletion = visit != null && !isPreview
        return SiteSelectionUiModel(
            id = item.key(),
            type = item.type,
            title = title(item),
            subtitle = subtitle(visit),
            header = siteHeader(site),
            counts = counts,
            status = status,
            dataCollectionStatus = dataCollectionStatus,
            isExpanded = item.type == RowType.HEADER && (site == null || expandedSites.contains(site.siteId)),
            hasLocation = site?.latitude != null && site.longitude != null,
            canDelete = canDelete,
            canDuplicate = canDuplicate,
            canMarkCompletion = MutableStateFlow(UiField(canMarkCompletion, visit != null)),
            isMarkedCompleted = MutableStateFlow(UiField(visit?.isCompleted ?: false, visit != null)),
            isOptionsEnabled = canDuplicate || canDelete || canMarkCompletion,
        )
    }

    /**
     * Taken and total counts of a row, for its site only (every site for rows without one). A visit
     * row counts its own scheduled visit; other rows count every scheduled visit of the trial.
     */
    private fun countFlows(item: OverviewVisitItem): Pair<StateFlow<DataState<Int>>, StateFlow<DataState<Int>>> {
        val siteIds = listOfNotNull(item.site?.siteId)
        val visit = item.visit
        return if (visit != null) {
            Pair(
                counters.buildTextQuery(trial.id, visit.scheduledVisitId, siteIds, visit.id),
                sampleSequences.buildFlagQuery(trial.id, visit.scheduledVisitId, siteIds, true)
            )
        } else if (scheduledVisitIds.isEmpty()) {
            Pair(
                counters.buildTextQuery(trial.id, null, siteIds, null),
                sampleSequences.buildFlagQuery(trial.id, null, siteIds, !item.isAllVisits)
            )
        } else {
            Pair(
                counters.buildListQuery(trial.id, scheduledVisitIds, siteIds),
                sampleSequences.buildListQuery(trial.id, scheduledVisitIds, siteIds)
            )
        }
    }

    /**
     * The "all visits" label takes priority. Headers and rows without a visit show the site
     * header; other rows show the visit name.
     */
    private fun title(item: OverviewVisitItem): String {
        val visit = item.visit
        return when {
            item.isAllVisits -> stringProvider.getString(MessageKey.ALL_VISITS)
            item.type == RowType.HEADER || visit == null -> siteHeader(item.site)
            else -> visit.name
        }
    }

    /** For example "Site 1 - Partner X - Customer Y", leaving out empty parts; "" without a site. */
    private fun siteHeader(site: SiteRepresentation?): String {
        if (site == null) return ""
        var text = site.name
        if (!site.partnerName.isNullOrEmpty()) text += " - " + site.partnerName
        if (!site.customerName.isNullOrEmpty()) text += " - " + site.customerName
        return text
    }

    /**
     * The visit date alone, the scheduled text alone, or both on two lines with the visit date
     * first.
     */
    private fun subtitle(visit: OverviewVisitModel?): String? {
        if (visit == null) return null
        val actualDate = visit.actualDate?.let { dateFormatter.format(it) }
        val scheduledDate = visit.scheduledDate ?: return actualDate
        val scheduled = stringProvider.getString(MessageKey.SCHEDULED_FOR_DATE, listOf(dateFormatter.format(scheduledDate)))
        return if (actualDate == null) scheduled else "$actualDate\n$scheduled"
    }
}
