/*
 * Checks three stores taken from the app's Koin module under Robolectric: extras through QueueDao,
 * dimensions through SyncDao and partners through ReaderMarker. Koin is started before each test
 * and stopped after it, so each test reads back only what it wrote itself.
 */
package app.facts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.di.AppModules
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.ReaderMarker
import app.inappmessaging.storage.SyncDao
import app.models.DimensionModel
import app.models.EntryDimensionModel
import app.models.ExtraModel
import app.models.PartnerModel
import app.models.SyncState
import app.trial3.Extra
import kotlinx.datetime.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The extras, dimensions and partners stores over the shared store, as the app's Koin graph hands them out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedStoresTest {

    private lateinit var koin: Koin

    @Before
    fun setUp() {
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(AppModules.getAppModule())
        }.koin
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun `saving an extra again rewrites its dimensions, and deleting it only flags it until it is removed`() {
        val extras = koin.get<QueueDao>()
        val photo = extra("x-1", listOf(EntryDimensionModel(0, 3, "d-a"), EntryDimensionModel(1, 4, "d-b")))
        // Enqueuing the same id twice replaces the stored extra. The second write carries a new
        // comment and only one dimension.
        extras.enqueue(photo)
        extras.enqueue(photo.copy(comment = "retaken", dimensions = listOf(EntryDimensionModel(0, 3, "d-c"))))

        val stored = extras.listQueueByKeys(listOf("x-1")).single() as ExtraModel
        assertEquals("retaken", stored.comment)
        // Only d-c is left, so the second save drops the earlier dimensions d-a and d-b instead of
        // adding to them.
        assertEquals(listOf(EntryDimensionModel(0, 3, "d-c")), stored.dimensions)

        // Deleting only flags the extra: listQueue stops returning it, while getAll still holds it
        // with isDeleted set. Only removeFromQueue takes it out entirely.
        extras.deleteFromQueue("x-1")
        assertTrue(extras.listQueue().none { (it as Extra).id == "x-1" })
        assertTrue((extras.getAll().single() as ExtraModel).isDeleted)

        extras.removeFromQueue(listOf("x-1"))
        assertTrue(extras.getAll().isEmpty())
    }

    @Test
    fun `a dimension created while a sync is prepared stays pending after that sync`() {
        val dimensions = koin.get<SyncDao>()
        assertFalse(dimensions.isSyncing())

        // The expected states: writing a dimension turns isSyncing on. d-1, written before
        // refresh, ends SYNCED after close. d-2, written after refresh, stays DRAFT, and isSyncing
        // is still true at the end.
        dimensions.updateSync("d-1", "Maize", 5)
        assertTrue(dimensions.isSyncing())
        dimensions.refresh()
        dimensions.updateSync("d-2", "Wheat", 5)
        dimensions.close()

        assertEquals(SyncState.SYNCED, dimensions.getSyncState("d-1").state)
        assertEquals(SyncState.DRAFT, dimensions.getSyncState("d-2").state)
        assertTrue(dimensions.isSyncing())
        assertEquals(listOf("d-1", "d-2"), dimensions.getAll().map { (it as DimensionModel).id }.sorted())
    }

    @Test
    fun `a sync's list of more than 500 partners keeps all of them and drops the rest`() {
        val partners = koin.get<ReaderMarker>()
        // 601 partners are stored and ids 1 to 600 are passed to removeReadable. The expected
        // result keeps exactly those 600 and drops only 601, so a list longer than 500 must not
        // lose any entry.
        partners.addAll((1..601).map { PartnerModel(it, "Partner $it") })
        partners.removeReadable((1..600).toList())
        assertEquals((1..600).toList(), partners.getAll().map { (it as PartnerModel).id }.sorted())
    }

    /**
     * Fixed instants and fixed fields keep the extras comparable; only the id and the dimensions
     * vary between calls.
     */
    private fun extra(id: String, dimensions: List<EntryDimensionModel>) = ExtraModel(
        id = id,
        timestamp = Instant.parse("2026-05-04T10:00:00Z"),
        createdTimestamp = Instant.parse("2026-05-04T09:00:00Z"),
        latitude = 52.1,
        longitude = 4.3,
        altitude = null,
        horizontalAccuracy = 5.0,
        verticalAccuracy = null,
        locationValidUntil = null,
        updatedAttributes = listOf("comment"),
        filename = "x-1.jpg",
        url = null,
        comment = "first",
        state = SyncState.DRAFT,
        isCreatedLocally = true,
        isDeleted = false,
        isUploaded = false,
        historyId = "h-1",
        referenceDimensionId = null,
        visitId = "v-1",
        datasetId = 7,
        brameTorId = 11,
        factId = "f-1",
        dimensions = dimensions,
    )
}
