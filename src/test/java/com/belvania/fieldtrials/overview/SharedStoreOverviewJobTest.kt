package com.belvania.fieldtrials.overview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.belvania.fieldtrials.R
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.sync11.SyncState2
import app.sync7.SyncController
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.activities.CameraActivity
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/**
 * The overview for a v2 tenant (the stub's acme, selective sync on): its selective sync downloads the maize trial into the
 * shared store, its visit's overview (My visits) shows the plots × traits list with the stored value, a changed value
 * and a picked choice go up with the next sync (Sync from the main menu), a signature's and a clip's files too, and a
 * dataset column's delete flags its facts deleted. The app bar's Back leaves a saved value and takes back an unsaved one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class SharedStoreOverviewJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)

    @Test
    fun overviewOfAVisitTheSelectiveSyncDownloaded() {
        // The company adds a signature trait (406, internal order 6) to the Emergence visit.
        backend.server.edit { data ->
            val trial = data["tenants"].first { it["slug"].asText() == "acme" }["trials"][0] as ObjectNode
            trial.withArray("measurement_metas").add(trial["measurement_metas"].first { it["id"].asInt() == 404 }.deepCopy<ObjectNode>()
                .put("id", 406).put("name", "Signed").put("order", 6).put("internal_order", 6).put("type", "signature"))
            trial.withArray("scheduled_visit_observations").addObject().put("id", 807).put("scheduled_visit_id", 701).put("measurement_meta_id", 406)
        }
        // The device's shared storage, where the app keeps its videos, is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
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
            edit(screen, "Plant height")
            screen.type("150")
            screen.tap(screen.byId(R.id.button_action))
            screen.waitUntil { text("SELECT mes_1 FROM Fact WHERE id = '$FACT'")?.toDouble() == 150.0 }
            // The app bar's Back after the save leaves the saved value; on an unsaved change it puts the saved one back.
            val back = { screen.onScreen { screen.all().filterIsInstance<Toolbar>().first { it.menu.findItem(R.id.action_back) != null }
                .menu.performIdentifierAction(R.id.action_back, 0) }; screen.idle() }
            back()
            assertEquals("150", screen.value(screen.cells("Plant height")[0]))
            edit(screen, "Plant height")
            screen.type("200")
            back()
            assertEquals("150", screen.value(screen.cells("Plant height")[0]))

            // A choice picked (vigour Good) is stored as the choice's id, as the sync has it; the cell shows its name.
            edit(screen, "Vigour")
            screen.tap(screen.all().first { it is RadioButton && it.isShown && it.text.toString() == "Good (5)" })
            screen.waitUntil { text("SELECT mes_2 FROM Fact WHERE id = '$FACT'") == "603" }
            screen.waitUntil { screen.value(screen.cells("Vigour")[0]) == "Good" }

            // A clip the camera screen hands back for the video trait, confirmed with Next.
            edit(screen, "Plot video")
            screen.tap(screen.byId(R.id.videoButton))
            screen.onScreen { activity ->
                val camera = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                    .first { it.intent.component?.className == CameraActivity::class.java.name }.intent
                File(camera.getStringExtra(CameraActivity.EXTRA_OUTPUT_PATH)!!).writeBytes(byteArrayOf(0, 0, 0, 24))
                shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().putExtras(camera))
            }
            screen.idle()
            goOnWithoutFix(screen)
            screen.tap(screen.byId(R.id.first_button))
            screen.waitUntil { text("SELECT mes_5 FROM Fact WHERE id = '$FACT'") != null }
            // A signature drawn (a stroke) and Next store its picture's name.
            edit(screen, "Signed")
            val pad = screen.byId<View>(R.id.drawing_view)
            val down = SystemClock.uptimeMillis()
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f)) {
                screen.onScreen { pad.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 60f, 0)) }
            }
            screen.idle()
            screen.tap(screen.byId(R.id.button_action))
            screen.waitUntil { text("SELECT mes_6 FROM Fact WHERE id = '$FACT'") != null }
        }
        assertEquals("committed", text("SELECT state FROM Fact WHERE id = '$FACT'"))
        assertTrue(text("SELECT COUNT(*) FROM FactLog")!!.toInt() >= 1)

        // Sync from the main menu (a full sync) uploads them (its own end state, not the first sync's).
        val firstEnd = controller.getState().value
        val syncs = { steps.startedActivities().filter { it.component?.className == SyncSelectiveActivity::class.java.name } }
        val before = syncs().size
        steps.open(steps.mainScreen).use {
            // Done ends the trial selection the main screen opens in; the menu (its third icon) offers Sync.
            steps.waitForText(steps.app.getString(R.string.done))
            compose.onNodeWithText(steps.app.getString(R.string.done)).performClick()
            compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); compose.onAllNodesWithText(steps.app.getString(R.string.done)).fetchSemanticsNodes().isEmpty() }
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
                SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }, useUnmergedTree = true)[2].performClick()
            steps.waitForText(steps.app.getString(R.string.action_update))
            compose.onNodeWithText(steps.app.getString(R.string.action_update)).performClick()
            compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); syncs().size > before }
        }
        steps.open(syncs().last()).use {
            compose.waitUntil(60_000) { steps.idle(); controller.getState().value.let { it is SyncState2.Done && it !== firstEnd } }
        }
        val data = backend.server.data()
        val stored = data["tenants"].first { it["slug"].asText() == "acme" }["trials"][0]["facts"][0]
        assertEquals(150.0, stored["mes_401"].asText().toDouble(), 0.0)
        assertEquals("603", stored["mes_402"].asText())
        // The signature's and the clip's files are in the file store, the fact holding their URLs.
        for (trait in listOf(406, 405)) assertTrue(stored.toString(), data["files"].has(stored.path("mes_file_url_$trait").asText().substringAfter("stub/storage/")))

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

    /** Opens the first plot's cell of the trait; the user goes on without a location fix when the trial warns. */
    private fun edit(screen: OverviewScreen, trait: String) { screen.tap(screen.cells(trait)[0]); goOnWithoutFix(screen) }
    private fun goOnWithoutFix(screen: OverviewScreen) {
        screen.dialog()?.takeIf { it.isShowing }?.let { screen.onScreen { _ -> it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() } }
        screen.idle()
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
