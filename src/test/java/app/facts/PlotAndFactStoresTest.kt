/*
 * Checks two stores taken from the app's own Koin module under Robolectric. Plots are written
 * through AnalyticsDao and read back by trial and site. Facts are written through StorageDao and
 * read back through a dataset description. Koin is started when each test instance is built and
 * stopped after each test, so every test gets a fresh graph, and the next startKoin does not fail
 * because Koin is already running.
 */
package app.facts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.chart.DatasetWithDetails
import app.di.AppModules
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.StorageDao
import app.mapping.DatasetDimensionMetaMapping
import app.models.BrameTorModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.EntryDimensionModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.MeasurementType2
import app.models.PlotModel
import app.models.SyncState
import kotlinx.datetime.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The plot store (AnalyticsDao) and the fact store (StorageDao) as the app's Koin graph hands them out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlotAndFactStoresTest {

    private val koin = startKoin {
        androidContext(ApplicationProvider.getApplicationContext())
        modules(AppModules.getAppModule())
    }.koin

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Builds a plot of dataset 3 whose dimension at position 0 (meta 11) holds the site and whose
     * dimension at position 1 (meta 12) holds "rep-1". The id doubles as the name, and historyId
     * is derived from it.
     */
    private fun plot(id: String, trialId: Int, site: String, isDeleted: Boolean = false) = PlotModel(
        id = id, name = id, number = 1, length = 1, columnPosition = 1, rowPosition = 1,
        state = SyncState.DRAFT, hasCustomName = false, isCustomerPlot = true, isDeleted = isDeleted,
        historyId = "h-$id", referenceDimensionId = null, treatmentId = null,
        dimensions = listOf(EntryDimensionModel(0, 11, site), EntryDimensionModel(1, 12, "rep-1")),
        trialId = trialId, datasetId = 3,
    )

    @Test
    fun `a site's plots are the trial's stored, not deleted plots on that site, and deleted plots are not counted`() {
        val plots = koin.get<AnalyticsDao>()
        // Of these four plots, only p1 is in trial 7, on north and not deleted. p2 is on south, p3
        // is in trial 8 and p4 is flagged deleted.
        plots.addAll(listOf(plot("p1", 7, "north"), plot("p2", 7, "south"), plot("p3", 8, "north"),
            plot("p4", 7, "north", isDeleted = true)))

        // The map pairs each dimension position with the same meta id that the helper writes at
        // that position.
        val listed = plots.listAnalyticsById(7, 0, mapOf(0 to 11, 1 to 12), "north")

        assertEquals(listOf("p1"), listed.map { it.id })
        assertEquals(listOf(EntryDimensionModel(0, 11, "north"), EntryDimensionModel(1, 12, "rep-1")), listed.single().dimensions)
        // The count is 2 because it covers p1 and p2 whatever their site, but not the deleted p4
        // or trial 8's p3.
        assertEquals(2, plots.countAnalyticsById(7))
    }

    @Test
    fun `a saved fact comes back with its plot dimensions and measurement value`() {
        val facts = koin.get<StorageDao>()
        // Dataset 3 has one dimension meta (21) that points at dimension meta 11, the site, and
        // one decimal BrameTor (31). These match the fact's single dimension and its single
        // measurement.
        val dataset = DatasetWithDetails(
            DatasetModel(3, "Yield", "Y", 0, 0, 0, false, false, true, 7),
            listOf(
                DatasetDimensionMetaMapping(
                    DatasetDimensionMetaModel(21, 0, 0, "show", true, true, false, 3, 11, emptyList()),
                    DimensionMetaModel(11, "Site", "site", false),
                ),
            ),
            listOf(
                BrameTorModel(31, "Weight", "W", 2, 2, MeasurementType2.DECIMAL, false, null, null, null, null,
                    null, null, null, false, false, false, false, false, false, null, null, 3, 5, null, null, null,
                    emptyList(), emptyList()),
            ),
        )
        // A fixed instant keeps the saved fact and the read-back fact equal under assertEquals.
        val now = Instant.parse("2026-12-17T10:00:00Z")
        val fact = FactModel(
            id = "f1", timestamp = now, createdTimestamp = now, latitude = 52.1, longitude = 5.2, altitude = null,
            horizontalAccuracy = null, verticalAccuracy = null, locationValidUntil = null, updatedAttributes = listOf("mes_2"),
            state = SyncState.DRAFT, isDeleted = false, isInvalid = false, isOptional = false, historyId = "h-f1",
            dimensions = listOf(EntryDimensionModel(0, 11, "north")),
            measurements = listOf(FactMeasurementModel(null, 31, 2, FactMeasurementValue.DecimalValueModel("4.5", 5))),
            referenceDimensionId = null, visitId = "v1", treatmentId = null, datasetId = 3,
        )

        facts.saveRecord(fact)

        assertTrue(facts.hasStorage("f1"))
        // Filtering position 0 by north finds the fact, and filtering by south finds nothing.
        assertEquals(listOf(fact), facts.queryStorageMap(dataset, mapOf(0 to "north"), null, null))
        assertEquals(emptyList<Any>(), facts.queryStorageMap(dataset, mapOf(0 to "south"), null, null))
        // Grouping by the dataset's only dimension meta counts one fact under north.
        assertEquals(mapOf("north" to 1), facts.mapStorageFiltered(dataset, dataset.datasetDimensionMetaToDimensionMetas[0].first, emptyMap<Int, String>(), emptyMap<Int, Int>()))
    }
}
