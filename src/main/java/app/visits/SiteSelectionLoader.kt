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
        studyId: Int?,
        speciesId: Int?,
        datasetAlias: String?,
        hardcodedDeterminationOrder: Set<String>,
        locationId: String?,
        createNewDraft: Boolean,
    ): VisitListModel {

        // Loading, counter creation and building the manager all run on the injected dispatcher.
        return withContext(dispatcher) {
            // The three nullable filters and the expanded sites are passed through unchanged. Handling their nulls is left
            // to the data provider.
            val speciesStudies = dataProvider.loadVisitGrid(studyId, speciesId, datasetAlias, hardcodedDeterminationOrder)
            // Counters and sample sequences are created for this single study id only, even when a
            // species id is given.
            val studySpeciesList = listOf(speciesStudies.trial.id)
            val counters = counterFactory.newVisitPlotSource(studySpeciesList)
            val sampleSequences = counterFactory.newPlotViewSource(studySpeciesList)

            // locationId and createNewDraft play no part in loading. They only reach the manager.
            VisitListModel(
                visitStorageHandler = visitStorageHandler,
                counters = counters,
                sampleSequences = sampleSequences,
                uuidProvider = uuidProvider,
                dateFormatter = dateFormatter,
                stringProvider = stringProvider,
                logger = logger,
                speciesStudies = speciesStudies,
                presetLocationId = locationId,
                isCreateNewDraft = createNewDraft
            )
        }
    }
}
