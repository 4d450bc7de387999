/*
 * Serves the site-creation flow. loadSnapshot gathers reference lists and per-dataset counts into
 * one SiteCreationDataModel. saveDraft writes a new draft dimension, its matching site and the
 * rows linked to it. Both methods switch to the injected dispatcher, so callers may invoke them
 * from any coroutine. The methods share no state beyond the injected stores, and generateId
 * supplies the single id that ties together every row saveDraft writes.
 */
package app.trial4

import app.cash.sqldelight.Transacter
import app.chart.SiteCreationDataModel
import app.chart.SiteCreationInputModel
import app.chart.SiteNameAndLocationModel
import app.chart.SourceSiteModel
import app.data2.DataProvider
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.ClientStateDao
import app.inappmessaging.storage.ContentProvider
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.Lookup
import app.inappmessaging.storage.ReadMarker
import app.inappmessaging.storage.ReaderMarker
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.TableDao
import app.models.CountryModel
import app.models.CustomerModel
import app.models.DimensionModel
import app.models.PartnerModel
import app.models.SiteModel
import app.models.SyncState
import app.core.IdGenerator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

class TrialDraftService(
    private val tenantStore: ContentProvider,
    private val dimensionMetaStore: TableDao,
    private val partnerStore: ReaderMarker,
    private val customerStore: Lookup,
    private val countryStore: ReadMarker,
    private val datasetStore: SetDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val dimensionStore: SyncDao,
    private val siteStore: EventDao,
    private val permissionStore: ClientStateDao,
    private val plotStore: AnalyticsDao,
    private val transacter: Transacter,
    private val uuidProvider: IdGenerator,
    private val dispatcher: CoroutineDispatcher
) : DataProvider {

    /**
     * The dataset size looked up from datasetId keys all three count queries, so the counts
     * describe that one dataset. dimensionMetaCount is passed into sumCounts and is also returned
     * unchanged.
     */
    override suspend fun loadSnapshot(datasetId: Int): SiteCreationDataModel = withContext(dispatcher) {
        val resourceLoader    = tenantStore.getResourceLoader()
        // getResourceLoader returns a pair, and its first and second values become the first two
        // constructor arguments of the result, in that order.
        val fullSiteCodeFlag  = resourceLoader.first
        val siteCodeSupported = resourceLoader.second
        val dimensionMetaCount           = dimensionMetaStore.countRows()
        val partnerList           = partnerStore.getAll()
        val customerList           = customerStore.getAll()
        val countryList           = countryStore.getAll()
        val datasetSize = datasetStore.getSetSize(datasetId)
        // A missing size stops the load with IllegalArgumentException before any count query runs;
        // after this line datasetSize is smart-cast to non-null.
        require(datasetSize != null)
        
        val remainingDimensionMetas = datasetDimensionMetaStore.sumCounts(datasetSize, dimensionMetaCount)
        val countsByGroup     = datasetDimensionMetaStore.listCountsForGroup(datasetSize)
        val countsById = datasetDimensionMetaStore.listCountsById(datasetSize)

        // The arguments are positional, so their order must match the SiteCreationDataModel
        // constructor.
        SiteCreationDataModel(
            fullSiteCodeFlag,
            siteCodeSupported,
            dimensionMetaCount,
            remainingDimensionMetas,
            partnerList as List<PartnerModel>,
            customerList as List<CustomerModel>,
            countryList as List<CountryModel>,
            countsByGroup as List<SourceSiteModel>,
            countsById as List<SiteNameAndLocationModel>
        )
    }

    override suspend fun saveDraft(input: SiteCreationInputModel) = withContext(dispatcher) {
        // A new draft has an empty anonymized code and no attributes, and createdTimestamp is
        // stamped with the current time.
        val newDimension = DimensionModel(
            id = generateId(),
            name = input.name,
            anonymizedCode = "",
            state = SyncState.DRAFT,
            createdTimestamp = Clock.System.now(),
            dimensionMetaId = input.dimensionMetaId,
            attributes = emptyList()
        )
        // The site reuses the dimension's id, so both records describe the same new entry.
        val newSiteOption = SiteModel(
            id = newDimension.id,
            latitude = input.latitude,
            longitude = input.longitude,
            partnerId = input.partnerId,
            customerId = input.customerId,
            countryId = input.countryId,
            sourceSiteId = input.sourceSiteId
        )
        // The five writes run in one transaction, so if any of them throws, the earlier inserts
        // roll back with it and no dimension is left without its site or linked rows. Each call
        // passes newDimension.id.
        transacter.transaction {
            dimensionStore.addAll(listOf(newDimension))
            siteStore.addAll(listOf(newSiteOption))
            permissionStore.saveState(input.trialId, input.sourceSiteId, newDimension.id)
            datasetDimensionMetaStore.resetCounts(input.trialId, input.dimensionMetaId,newDimension.id)
            plotStore.recordAnalytics(input.trialId, input.datasetDimensionMetaOrder, input.sourceSiteId, newDimension.id)
        }
    }

    /**
     * Every hyphen is stripped, so a 36-character id containing four hyphens becomes 32
     * characters.
     */
    private fun generateId() = uuidProvider.newUuid().replace("-", "")
}
