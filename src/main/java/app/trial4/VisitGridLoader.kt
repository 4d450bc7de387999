/*
 * Builds the rows of a visit overview grid for one trial. loadVisitGrid takes the trial id from
 * the explicit argument or from the selected dataset, then gathers that trial's sites and visits.
 * It flattens them into an ordered list of header, visit and trailing rows grouped by site. It
 * then adds visit-id lookups and whether the selected dataset has counts, and returns everything
 * in a single SiteSelectionDataModel built on the injected dispatcher.
 */
package app.trial4

import analytics.tracking.Logger
import app.chart.DatasetWithDetails
import app.chart.SiteSelectionDataModel
import app.data2.OverviewVisitDataProvider
import app.data2.SiteLookup
import app.data2.SiteRepresentation
import app.data2.VisitGridDataSource
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StoreDao
import app.mapping.DatasetDimensionMetaMapping
import app.models.BrameTorModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.OverviewVisitModel
import app.models.ScheduledVisitModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class VisitGridLoader(
    private val trialDetailProvider: SiteLookup,
    private val overviewVisitDataProvider: OverviewVisitDataProvider,
    private val datasetStore: SetDao,
    private val trialStore: ExperimentDao,
    private val scheduledVisitObservationStore: CampaignDao,
    private val scheduledVisitStore: ImpressionDao,
    private val visitStore: StoreDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : VisitGridDataSource {

    override suspend fun loadVisitGrid(
        datasetDimensionId: Int?,
        sitecodeListId: Int?,
        siteGroupId: String?,
        selectedSiteIds: Set<String>
    ): SiteSelectionDataModel = withContext(dispatcher) {
        // Each branch below assigns both values once; dataset details exist only when
        // sitecodeListId is given.
        val selectedDatasetWithDetails: DatasetWithDetails?
        val actualTrialId: Int
        
        if (sitecodeListId != null) {
            val siteSetWithDetailsPair = datasetStore.getSetInfo(sitecodeListId)
                as Pair<DatasetModel, Pair<List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>, Collection<BrameTorModel>>>
            selectedDatasetWithDetails = DatasetWithDetails(
                dataset = siteSetWithDetailsPair.first,
                datasetDimensionMetaToDimensionMetas = siteSetWithDetailsPair.second.first.map { DatasetDimensionMetaMapping(it.first, it.second, it.third) },
                measurementMetas = siteSetWithDetailsPair.second.second.toList()
            )
            // An explicit datasetDimensionId takes precedence over the dataset's own trialId.
            actualTrialId = datasetDimensionId ?: selectedDatasetWithDetails.dataset.trialId
        } else {
            selectedDatasetWithDetails = null
            // Without a dataset the id must be supplied, and a null here throws
            // IllegalArgumentException.
            actualTrialId = requireNotNull(datasetDimensionId)
        }
        
        val currentTrial = trialStore.getExperiment(actualTrialId)
        val hasMultipleSites = trialStore.isExperimentActive(actualTrialId)
        // A non-null siteGroupId keeps only the site whose siteId equals it, and a trial absent
        // from the lookup yields an empty list.
        val siteOptions = trialDetailProvider.siteDetails(listOf(actualTrialId))[actualTrialId].orEmpty().filter { site ->
            siteGroupId == null || site.siteId == siteGroupId
        }.toMutableList<SiteRepresentation?>()
        // This is computed before the null placeholder is added below, so a trial with no matching
        // sites never shows headers.
        val shouldShowSiteGroups = hasMultipleSites && siteOptions.isNotEmpty()
        
        // A null site groups the visits that belong to no site.
        if (siteOptions.isEmpty()) {
            siteOptions.add(null)
        }
        
        val datasetsMap = (datasetStore.listSetItems(actualTrialId) as List<DatasetModel>).associateBy { it.id }
        // Each dataset id key is replaced by its DatasetModel, and an id absent from datasetsMap
        // throws NullPointerException through the !! operator.
        val dimensionMetaCounts = (scheduledVisitObservationStore.queryCountsById(actualTrialId) as Map<Int, List<BrameTorModel>>).mapKeys { (id, _) ->
            datasetsMap[id]!!
        }
        val complete = trialDetailProvider.isSiteCreationAllowed(actualTrialId)

        // The set contains null when the placeholder site is present, which asks for the visits
        // that belong to no site.
        val siteIds = siteOptions.map { it?.siteId }.toSet()
        val visitCache = TrialVisitCache(
            scheduledVisitStore, trialStore, listOf(actualTrialId), logger
        )
        val visitsBySiteId = overviewVisitDataProvider.loadOverviewVisits(currentTrial, dimensionMetaCounts, siteIds, null, visitCache)

        val items = mutableListOf<OverviewVisitItem>()
        
        for (site in siteOptions) {
            // A real site gets its own visits plus those stored under the null key. The null site
            // reads only the null key once, so shared visits are never added twice.
            val visits = visitsBySiteId[site?.siteId]?.toMutableList() ?: mutableListOf()
            val sharedVisits = if (site != null) visitsBySiteId[null] else null
            if (sharedVisits != null) {
                visits.addAll(sharedVisits)
            }
            
            // A site with no visits still gets one row, holding a null visit. Otherwise visits are
            // sorted by order, and compareValues places a null order first.
            val displayVisits: List<OverviewVisitModel?> = if (visits.isEmpty()) {
                listOf(null)
            } else {
                visits.sortedWith { v1, v2 -> compareValues(v1?.order, v2?.order) }
            }

            if (site != null && shouldShowSiteGroups) {
                items.add(OverviewVisitItem(RowType.HEADER, site, null, false))
            }

            displayVisits.forEach { visit ->
                items.add(
                    OverviewVisitItem(
                        RowType.ITEM,
                        site,
                        visit,
                        false
                    )
                )
            }

            // For example, suppose site A has two own visits and one shared visit, and headers are
            // shown. It yields a header, three visit rows and this extra row with the final flag
            // set to true, which is five rows in all.
            if (hasMultipleSites && visits.size > 1) {
                items.add(OverviewVisitItem(RowType.ITEM, site, null, true))
            }
        }

        // These ids come from the visits of every site, not only the rows built above, and null
        // ids are dropped.
        val existingVisitIds = visitsBySiteId.values.flatten().mapNotNull { it.id }
        val retrievedVisitIds = (visitStore.listEntriesByKeys(existingVisitIds) as List<String>).toSet()
        val visitIds = (scheduledVisitStore.listByNames(listOf(actualTrialId)) as List<ScheduledVisitModel>).map { it.id.toString() }
        // The value is false when no dataset was selected.
        val existingDimensionMetas = selectedDatasetWithDetails?.let { 
            datasetDimensionMetaStore.hasCount(it.dataset.id) 
        } ?: false

        SiteSelectionDataModel(
            trial = currentTrial,
            datasetWithDetails = selectedDatasetWithDetails,
            scheduledVisitIds = visitIds,
            visitIdsIfHasDate = retrievedVisitIds,
            expandedSiteIds = selectedSiteIds,
            allItems = items,
            hasHeaders = shouldShowSiteGroups,
            canCreateSite = complete,
            hasOptionalDimensions = existingDimensionMetas
        )
    }
}
