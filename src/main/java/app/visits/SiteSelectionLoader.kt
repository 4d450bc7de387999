package app.visits

import app.api.requests.PlotSourceFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import analytics.tracking.Logger
import app.data2.VisitGridDataSource
import app.repository.SyncGateway
import app.core.Formatter
import app.core.IdGenerator
import app.core.MessageResolver

class SiteSelectionLoader(
    private val dataProvider: VisitGridDataSource,
    private val counterFactory: PlotSourceFactory,
    private val visitStorageHandler: SyncGateway,
    private val uuidProvider: IdGenerator,
    private val dateFormatter: Formatter,
    private val stringProvider: MessageResolver,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) {

    suspend fun loadSiteSelection(
        trialId: Int?,
        datasetId: Int?,
        siteId: String?,
        expandedSiteIds: Set<String>,
        searchTerm: String?,
        excludeDone: Boolean,
    ): VisitListModel {

        // Loading, counter creation and building the manager all run on the injected dispatcher.
        return withContext(dispatcher) {
            // The three nullable filters and the expanded sites are passed through unchanged. Handling their nulls is left
            // to the data provider.
            val speciesStudies = dataProvider.loadVisitGrid(trialId, datasetId, siteId, expandedSiteIds)
            // Counters and sample sequences are created for this single trial id only, even when a
            // dataset id is given.
            val studySpeciesList = listOf(speciesStudies.trial.id)
            val counters = counterFactory.newVisitPlotSource(studySpeciesList)
            val sampleSequences = counterFactory.newPlotViewSource(studySpeciesList)

            // searchTerm and excludeDone play no part in loading. They only reach the manager.
            VisitListModel(
                visitStorageHandler = visitStorageHandler,
                counters = counters,
                sampleSequences = sampleSequences,
                uuidProvider = uuidProvider,
                dateFormatter = dateFormatter,
                stringProvider = stringProvider,
                logger = logger,
                speciesStudies = speciesStudies,
                initialSearchTerm = searchTerm,
                initialExcludeDone = excludeDone
            )
        }
    }
}
