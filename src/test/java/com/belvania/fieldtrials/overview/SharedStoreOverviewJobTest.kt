package com.belvania.fieldtrials.overview

import android.content.DialogInterface
import android.content.Intent
import android.widget.ProgressBar
import android.widget.RadioButton
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.belvania.fieldtrials.R
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.sync11.SyncState2
import app.sync7.SyncController
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Issue 8 for a v2 tenant (the stub's acme, selective sync on): its selective sync downloads the maize trial into the
 * shared store, its visit's overview (My visits) shows the plots × traits list with the stored value, a changed value
 * and a picked choice go up with the next sync, and a dataset column's delete flags its facts deleted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class SharedStoreOverviewJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)

    @Test
    fun overviewOfAVisitTheSelectiveSyncDownloaded() {
        val sync = steps.openFirstSync()
        steps.choose(101)
        val controller = GlobalContext.get().get<SyncController>()
        steps.open(sync).use {
            compose.waitUntil(60_000) { steps.idle(); controller.getState().value is SyncState2.Done }
        }

        OverviewScreen(OverviewScreen.fromMyVisits(steps, compose)).use { screen ->
            // The list shows the site's four plots at once (the screen is tall enough for them); the progress bar, shown
            // only while the overview saves, is not.
            assertEquals(4, screen.cells("Plant height").size)
            assertTrue(screen.all().none { it is ProgressBar && it.isShown })
            // The first plot (101, Hybrid A, Rep 1) with the stored plant height and vigour (choice 602).
            assertEquals("18.5", screen.value(screen.cells("Plant height")[0]))
            assertEquals("Average", screen.value(screen.cells("Vigour")[0]))

            // A changed value lands in the shared store, with its fact log, for the v2 upload.
            screen.tap(screen.cells("Plant height")[0])
            screen.dialog()?.takeIf { it.isShowing }?.let { screen.onScreen { _ -> it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() } }
            screen.idle()
            screen.type("150")
            screen.tap(screen.byId(R.id.button_action))
            screen.waitUntil { text("SELECT mes_1 FROM Fact WHERE id = '$FACT'")?.toDouble() == 150.0 }

            // A choice picked (vigour Good) is stored as the choice's id, as the sync has it; the cell shows its name.
            screen.tap(screen.cells("Vigour")[0])
            screen.dialog()?.takeIf { it.isShowing }?.let { screen.onScreen { _ -> it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() } }
            screen.tap(screen.all().first { it is RadioButton && it.isShown && it.text.toString() == "Good (5)" })
            screen.waitUntil { text("SELECT mes_2 FROM Fact WHERE id = '$FACT'") == "603" }
            screen.waitUntil { screen.value(screen.cells("Vigour")[0]) == "Good" }
        }
        assertEquals("committed", text("SELECT state FROM Fact WHERE id = '$FACT'"))
        assertTrue(text("SELECT COUNT(*) FROM FactLog")!!.toInt() >= 1)

        // The v2 sync uploads it (its own end state, not the first sync's).
        val firstEnd = controller.getState().value
        steps.open(Intent(sync).putExtra("UPLOAD_ONLY", true)).use {
            compose.waitUntil(60_000) { steps.idle(); controller.getState().value.let { it is SyncState2.Done && it !== firstEnd } }
        }
        val stored = backend.server.data()["tenants"].first { it["slug"].asText() == "acme" }["trials"][0]["facts"][0]
        assertEquals(150.0, stored["mes_401"].asText().toDouble(), 0.0)
        assertEquals("603", stored["mes_402"].asText())

        // The dataset header's delete (after its count is confirmed) flags the column's facts deleted, logged.
        val logs = text("SELECT COUNT(*) FROM FactLog")!!.toInt()
        OverviewScreen(OverviewScreen.fromMyVisits(steps, compose)).use { screen ->
            screen.headerMenu("Group: Plot observations", R.id.action_copy)
            screen.onScreen { screen.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            screen.waitUntil { text("SELECT isDeleted FROM Fact WHERE id = '$FACT'") == "1" }
            assertEquals("committed", text("SELECT state FROM Fact WHERE id = '$FACT'"))
            assertEquals(logs + 1, text("SELECT COUNT(*) FROM FactLog")!!.toInt())
        }
    }

    private fun text(sql: String): String? = GlobalContext.get().get<SqlDriver>()
        .executeQuery(null, sql, { c -> QueryResult.Value(if (c.next().value) c.getString(0) else null) }, 0).value

    companion object {
        private const val FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f01"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
