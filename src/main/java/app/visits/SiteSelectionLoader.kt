package app.visits

import app.api.requests.PlotSourceFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import logging.Logger
import provider.DataProvider
import app.repository.SyncGateway
import app.core.Formatter
import app.core.IdGenerator
import app.core.MessageResolver

class SiteSelectionLoader(
    private val dataProvider: DataProvider,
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
        hardcodedDeterminationOrder: Set<String?>?,
        locationId: String?,
        createNewDraft: Boolean,
    ): SiteSelectionManager {

        // Loading, counter creation and building the manager all run on the injected dispatcher.
        return withContext(dispatcher) {
            // The four nullable filters are passed through unchanged. Handling their nulls is left
            // to the data provider.
            val speciesStudies = dataProvider.loadSiteSelectionData(studyId, speciesId, datasetAlias, hardcodedDeterminationOrder)
            // Counters and sample sequences are created for this single study id only, even when a
            // species id is given.
            val studySpeciesList = listOf(speciesStudies.study.id)
            val counters = counterFactory.createCounters(studySpeciesList)
            val sampleSequences = counterFactory.createSampleSequences(studySpeciesList)

            // locationId and createNewDraft play no part in loading. They only reach the manager.
            SiteSelectionManager(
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
