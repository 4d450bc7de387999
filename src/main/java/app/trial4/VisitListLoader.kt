/*
 * Builds the overview list of visits for one trial, grouped by site id, and runs on the given
 * dispatcher. For each scheduled visit that passes the stored filter, it counts the matched
 * measurement metas per dataset. It then emits one model per stored visit row at an allowed site,
 * and adds a placeholder for each allowed site that has no row, subject to permissions and the
 * visitId argument. An order counter runs across all visits, and a later date filter may drop
 * models, so the order values can have gaps.
 */
package app.trial4

import app.models.DatasetModel
import app.models.BrameTorModel
import app.models.OverviewVisitModel
import app.models.StaffPermissionModel
import app.models.VisitModel
import app.models.TrialModel
import app.plot.filter.OverviewFilterModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Reads the filter set, scheduled visits, meta counts, site membership, visit rows and staff
 * permissions from the injected stores.
 */
internal class VisitListLoader(
    private val filterStore: app.plot.filter.TaskDispatcher,
    private val trialDetailProvider: app.data2.SiteLookup,
    private val scheduledVisitObservationStore: app.inappmessaging.storage.CampaignDao,
    private val datasetStore: app.inappmessaging.storage.SetDao,
    private val visitStore: app.inappmessaging.storage.StoreDao,
    private val permissionStore: app.inappmessaging.storage.ClientStateDao,
    private val dispatcher: CoroutineDispatcher
) : app.data2.OverviewVisitDataProvider {

    /**
     * Decides whether another visit may be added. A null maxVisits always allows it, and a max of
     * 1 or less never does. Otherwise a known count must be below the max: with max 3, counts 1
     * and 2 pass and 3 fails.
     */
    private fun isRangeValid(index: Int?, maxVisits: Int?): Boolean =
        maxVisits == null || (index != null && index < maxVisits && maxVisits > 1) || (index == null && maxVisits > 1)

    /**
     * Takes only the first value the filter flow emits, so the result is a snapshot and later
     * filter changes are not seen by this call.
     */
    private suspend fun loadFilterSetById(trialId: Int): OverviewFilterModel? =
        filterStore.getHandler(trialId).first()

    override suspend fun loadOverviewVisits(
        trial: TrialModel,
        measurementMetasPerDataset: Map<DatasetModel, List<BrameTorModel>>,
        siteIds: Set<String?>,
        visitId: String?,
        visitSummarySource: app.data2.VisitSummarySource
    ): Map<String?, List<OverviewVisitModel>> = withContext(dispatcher) {
        // A null filter set means no visit filter here and no date filter at the end.
        val filterSet = loadFilterSetById(trial.id)
        val datasetModels = measurementMetasPerDataset.keys.associateBy { it.id }
        // An empty selection in the filter keeps every scheduled visit of the trial.
        val visitGroups = trialDetailProvider
            .scheduledVisits(listOf(trial.id))
            .filter { visit -> filterSet == null || filterSet.selectedScheduledVisitIds.isEmpty() || visit.id in filterSet.selectedScheduledVisitIds }
            .let { visits ->
                val visitsById = visits.associateBy { it.id }
                // The store is skipped when no visit survives the filter. Only visits present as
                // keys in its result are processed below, in that map's order, so a visit with no
                // entry produces no model.
                val countsByVisitId = if (visits.isEmpty()) emptyMap() else scheduledVisitObservationStore
                    .queryMapByKeys(visits.map { it.id }) as Map<Int, List<Pair<Int, Int>>>
                val overviewVisits = mutableListOf<OverviewVisitModel>()
                // Loaded once and reused for every placeholder permission check below.
                val permissions = permissionStore.listStatesById(trial.id) as List<StaffPermissionModel>
                // Running index shared by all visits added below
                var visitIndex = 0
                countsByVisitId.forEach { (scheduledVisitId, counts) ->
                    val visit = visitsById[scheduledVisitId]!!
                    val metaMap = mutableMapOf<DatasetModel, MutableList<BrameTorModel>>()
                    val visitsToAdd = mutableListOf<OverviewVisitModel>()
                    // Ends up as the dataset of the last pair that matched a meta, and only that
                    // dataset decides below whether the visit is site-based.
                    var datasetModel: DatasetModel? = null
                    // Each count is a (measurement meta id, dataset id) pair.
                    counts.forEach { count ->
                        datasetModels[count.second]?.also { datasetModelValue ->
                            measurementMetasPerDataset[datasetModelValue].orEmpty()
                                .firstOrNull { it.id == count.first }
                                ?.also { brameTorRow ->
                                    datasetModel = datasetModelValue
                                    // Every model built for this visit counts its metas per
                                    // dataset from this one map.
                                    metaMap.getOrPut(datasetModelValue) {
                                        mutableListOf()
                                    }.add(brameTorRow)
                                }
                        }
                    }
                    // With no matched pair this stays false, and the visit is handled as a single
                    // null-site entry.
                    val includeSites = datasetModel?.let { datasetStore.isSetMember(it.id) } == true
                    val effectiveSites = if (includeSites) siteIds else setOf(null)
                    val siteCounts = mutableMapOf<String?, Int>()
                    val handledSites = mutableSetOf<String?>()
                    (visitStore.listEntriesByScope(scheduledVisitId, visitId) as List<VisitModel>)
                        .forEach { visitRow ->
                            val site = if (!includeSites) null else visitRow.siteId
                            // The count is raised before the model is built, so canAdd sees this
                            // row included. With maxVisitsCount 2, the first row at a site gets
                            // count 1 and can add, while the second gets 2 and cannot. Rows at
                            // sites outside effectiveSites are counted but not emitted.
                            siteCounts[site] = (siteCounts[site] ?: 0) + 1
                            if (site in effectiveSites) {
                                handledSites += site
                                // The row whose id equals this stored value for the visit and site
                                // is the one marked as not deletable.
                                val actualVisitId = visitStore
                                    .getStoredValue(
                                        visit.id,
                                        site
                                    )
                                val estimatedDate = visitSummarySource.getVisitSummary(
                                    visit, site
                                )
                                visitsToAdd += OverviewVisitModel(
                                    id = visitRow.id,
                                    scheduledVisitId = visit.id,
                                    siteId = site,
                                    name = visit.name,
                                    order = visitIndex,
                                    scheduledDate = estimatedDate,
                                    actualDate = visitRow.date ?: estimatedDate,
                                    isCompleted = visitRow.isCompleted,
                                    shouldShowDatePopup = visit.isDateRequired,
                                    canAdd = isRangeValid(siteCounts[site], visit.maxVisitsCount),
                                    canDelete = visitRow.id != actualVisitId,
                                    measurementMetasPerDataset = metaMap.entries.associate { it.key.id to it.value.size }
                                )
                                visitIndex++
                            }
                        }
                    // Each allowed site that had no row gets a placeholder with the stored id, no
                    // actual date and no delete. siteCounts has no entry for such a site, so
                    // canAdd depends only on maxVisitsCount.
                    effectiveSites
                        .minus(handledSites)
                        .forEach { site ->
                            val actualVisitId = visitStore
                                .getStoredValue(visit.id, site)
                            val estimatedDate = visitSummarySource.getVisitSummary(
                                visit, site
                            )
                            // An empty permission store allows every site. Otherwise one
                            // permission must match, and a null visit or site id in it acts as a
                            // wildcard.
                            val hasPermission = permissionStore.getAll().isEmpty() || permissions.any {
                                (it.scheduledVisitId == null || it.scheduledVisitId == visit.id) &&
                                        (it.siteId == null || it.siteId == site)
                            }
                            // When a visitId is given, a placeholder is kept only if its stored id
                            // equals it.
                            if (visitId.let {
                                    it == null || it == actualVisitId
                                } && hasPermission
                            ) {
                                visitsToAdd += OverviewVisitModel(
                                    id = actualVisitId,
                                    scheduledVisitId = visit.id,
                                    siteId = site,
                                    name = visit.name,
                                    order = visitIndex,
                                    scheduledDate = estimatedDate,
                                    actualDate = null,
                                    isCompleted = false,
                                    shouldShowDatePopup = visit.isDateRequired,
                                    canAdd = isRangeValid(siteCounts[site], visit.maxVisitsCount),
                                    canDelete = false,
                                    measurementMetasPerDataset = metaMap.entries.associate { it.key.id to it.value.size }
                                )
                                visitIndex++
                            }
                        }
                    // The date filter applies only when visitId is null. Placeholders have a null
                    // actual date, so a set filter date always drops them.
                    overviewVisits += if (null != filterSet?.date && visitId == null)
                        visitsToAdd.filter { filterSet.date == it.actualDate }
                    else visitsToAdd
                }
                // The null-site group holds the visits of datasets that are not site-based; the
                // caller shares it with every site
                overviewVisits.groupBy { it.siteId }
            }
        visitGroups
    }
}
