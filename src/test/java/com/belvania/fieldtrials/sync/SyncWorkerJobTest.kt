/*
 * Checks under Robolectric that the app's start leaves exactly one entry under the unique work
 * "sync-worker", and that running SyncWorker directly, with no sign-in, succeeds, queues a second
 * entry and makes no sync or v2 tenant request to the stub backend.
 */
package com.belvania.fieldtrials.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.belvania.fieldtrials.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Background sync: the app's start schedules SyncWorker (unique work "sync-worker"); a run with nobody
 * signed in syncs nothing and queues the next run, as every run does.
 */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerJobTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun withoutUserTheRunSkipsAndQueuesTheNext() {
        val workManager = WorkManager.getInstance(app)
        assertEquals(1, workManager.getWorkInfosForUniqueWork("sync-worker").get().size)

        val result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(2, workManager.getWorkInfosForUniqueWork("sync-worker").get().size)
        // The class rule keeps one backend for the whole class, so this checks every request that
        // class has recorded so far.
        assertTrue(backend.server.requests().none { it.uri().contains("sync") || it.uri().startsWith("/api/v2/tenants/") })
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
