package com.belvania.fieldtrials.overview

import android.content.DialogInterface
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.sync11.SyncState2
import app.sync7.SyncController
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Issue 8, the store split: the overview's extras on a v2-synced trial (acme's maize trial, downloaded by its
 * selective sync into the shared store only) write the shared store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class SharedStoreOverviewToolsTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)

    /** The main screen's first sync downloads trial 101 with the selective sync. */
    private fun synced(): OverviewScreen {
        val sync = steps.openFirstSync()
        steps.choose(101)
        val controller = GlobalContext.get().get<SyncController>()
        steps.open(sync).use { compose.waitUntil(60_000) { steps.idle(); controller.getState().value is SyncState2.Done } }
        return OverviewScreen(OverviewScreen.intent(SyncedOverviewJobTest.VISIT))
    }

    /** A comment typed on the cell's picture page is stored as the fact's extra, with its extra log, for sync. */
    @Test
    fun `a comment on a cell is stored as an extra of its fact`() = synced().use { screen ->
        screen.tap(screen.cells("Plant height")[0])
        screen.dialog()?.takeIf { it.isShowing }?.let { screen.onScreen { _ -> it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() } }
        screen.idle()
        screen.tap(screen.byId(R.id.empty_image))
        screen.onScreen { screen.byId<TextView>(R.id.comment_text).text = "Lodging" }
        screen.waitUntil { text("SELECT comment FROM Extra WHERE factId = '$FACT' AND isDeleted = 0") == "Lodging" }
        assertEquals("401", text("SELECT brameTorId FROM Extra WHERE factId = '$FACT'"))
        assertEquals("1", text("SELECT COUNT(*) FROM ExtraLog WHERE comment = 'Lodging'"))
    }

    private fun driver() = GlobalContext.get().get<SqlDriver>()
    private fun text(sql: String): String? =
        driver().executeQuery(null, sql, { c -> QueryResult.Value(if (c.next().value) c.getString(0) else null) }, 0).value

    companion object {
        private const val FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f01"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
