package com.belvania.fieldtrials

import android.app.Activity
import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.lifecycle.Lifecycle
import app.core.today
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.StoreDao
import app.models.EntryDimensionModel
import app.models.PlotModel
import app.models.SyncState
import app.models.VisitModel
import com.belvania.fieldtrials.activities.SettingsActivity
import com.belvania.fieldtrials.activities.SyncActivity
import com.belvania.fieldtrials.mvvm.ui.qrreader.QRReaderActivity
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import com.belvania.fieldtrials.sync.services.SyncService
import com.belvania.fieldtrials.overview.SyncedTrial
import com.belvania.fieldtrials.router.OverviewRouterActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import standin.camera.StandInCamera
import java.time.Duration
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvania.fieldtrials.activities.TrialDetailActivity
import app.media.FileManager
import app.sync11.SyncState2
import app.sync7.SyncController
import com.fasterxml.jackson.databind.node.ObjectNode
import com.belvania.fieldtrials.overview.OverviewSiteSelectionActivity
import app.trial3.AppDatabase2
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import org.koin.core.context.GlobalContext
import com.google.android.material.tabs.TabLayout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The main screen: after sign-in (as in LoginJobTest) MainActivity shows the Compose graph of home.AppContent:
 * the trial and visit tabs, search, filters, the sync toggle, create visit, the overflow menu's send feedback, about,
 * QR reader, sync and settings; the notification-permission ask; trial detail.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val steps = AppSteps(compose)

    @Test
    fun mainListShowsTrialAndVisitsTab() {
        openMainScreen().use {
            waitForText("Maize hybrid yield 2025")
            compose.onNodeWithText(app.getString(R.string.my_visits)).performClick()
            waitForText(app.getString(R.string.visit_list_no_visits_found))
        }
    }

    @Test
    fun searchWithNoMatchShowsEmptyList() {
        openMainScreen().use {
            waitForText("Maize hybrid yield 2025")
            clickIcon(0)
            compose.onNode(hasSetTextAction()).performTextInput("no such trial")
            waitForText(app.getString(R.string.empty_trial_list))
            assertTrue(compose.onAllNodesWithText("Maize hybrid yield 2025").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aboutScreenOpensFromMenu() {
        openMainScreen().use {
            openMenuItem(R.string.menu_about)
            waitForText(app.getString(R.string.organization_label))
            waitForText("anna@acme.example")
        }
    }

    /**
     * Send feedback in an organization with selective sync on (acme): the send button stays off for a blank message;
     * the message sent waits for the next sync, and the sync the menu opens takes it to the server.
     */
    @Test
    fun sendFeedbackReachesTheServerWithTheSync() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 262_144, 262_144)
        openMainScreen().use { scenario ->
            openMenuItem(R.string.action_send)
            lateinit var text: EditText
            lateinit var send: Button
            compose.waitUntil(TIMEOUT) {
                idle()
                var found = false
                scenario.onActivity { a ->
                    views(a.window.decorView).filterIsInstance<EditText>().firstOrNull()?.let { text = it; found = true }
                    views(a.window.decorView).filterIsInstance<Button>().firstOrNull { it.text == app.getString(R.string.send) }?.let { send = it }
                }
                found
            }
            // The button follows the message (a LiveData of the view model): wait for each state it must reach.
            scenario.onActivity { text.setText("The plot labels fade in the sun.") }
            compose.waitUntil(TIMEOUT) { idle(); send.isEnabled }
            scenario.onActivity { text.setText("   ") }
            compose.waitUntil(TIMEOUT) { idle(); !send.isEnabled }
            scenario.onActivity { text.setText("The plot labels fade in the sun.") }
            compose.waitUntil(TIMEOUT) { idle(); send.isEnabled }
            scenario.onActivity { send.performClick() }
            // Send stores the message, closes the screen and then starts the (v1) sync service, which a selective
            // organization does not run.
            compose.waitUntil(TIMEOUT) { idle(); generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == SyncService::class.java.name } }

            openMenuItem(R.string.action_update)
            val sync = waitForStarted(SyncSelectiveActivity::class.java)
            ActivityScenario.launch<Activity>(Intent(sync).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use {
                compose.waitUntil(60_000) { idle(); sentFeedbacks().isNotEmpty() }
            }
            assertEquals(listOf("The plot labels fade in the sun." to "anna@acme.example"), sentFeedbacks())
        }
    }

    private fun sentFeedbacks() = backend.server.data()["tenants"].first { it["slug"].asText() == "acme" }["feedbacks"]
        .map { it["message"].asText() to it["user_email"].asText() }

    /**
     * Trial detail of a selective tenant (Acme Seeds): the company adds a protocol to the maize trial; the trial chosen
     * and synced, a tap on it in the trial list opens it (app/selection's tabs over the shared store the sync fills):
     * its observation group's badge, its details, the protocol listed, downloaded by the sync and opened in a viewer
     * under its name; the menu opens the overview.
     */
    @Test
    fun trialDetailOfASelectiveTenantShowsTheTrialAndOpensItsDocument() {
        addProtocol()
        val sync = steps.openFirstSync()
        steps.choose(101)
        val controller = GlobalContext.get().get<SyncController>()
        steps.open(sync).use { compose.waitUntil(60_000) { idle(); controller.getState().value is SyncState2.Done } }
        checkTrialDetail(steps.waitForStarted(MainActivity::class.java))
    }

    /** The same for a v1 tenant (Old Farm Research, given the maize trial with its protocol), after its full sync. */
    @Test
    fun trialDetailOfAV1TenantShowsTheTrialAndOpensItsDocument() {
        addProtocol()
        SyncedTrial.giveOldFarmTheMaizeTrial(backend.server)
        steps.syncAsV1Tenant()
        checkTrialDetail(steps.mainScreen)
    }

    /** The company adds a protocol (its file in the server's file store) to the maize trial of Acme Seeds. */
    private fun addProtocol() {
        backend.server.putFile("protocol.pdf", PROTOCOL, "application/pdf")
        backend.server.edit { data ->
            val documents = (data.withArray("tenants").first { it["slug"].asText() == "acme" }["trials"][0] as ObjectNode)
                .withArray("trial_documents")
            if (documents.none { it["id"].asInt() == 901 }) documents.addObject().put("id", 901).put("trial_id", 101)
                .put("file_name", "protocol.pdf").put("user_file_name", "Protocol.pdf").put("mime_type", "application/pdf")
        }
    }

    /** From the main screen: the synced trial's detail, its details page and protocol, the overview from the menu. */
    private fun checkTrialDetail(main: Intent) {
        val intent = steps.open(main).use {
            waitForText("Maize hybrid yield 2025")
            compose.onNodeWithText("Maize hybrid yield 2025").performClick()
            Intent(steps.waitForStarted(TrialDetailActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        assertEquals(101, intent.getIntExtra("trial_id", 0))
        ActivityScenario.launch<TrialDetailActivity>(intent).use { scenario ->
            lateinit var document: View
            lateinit var tabs: TabLayout
            compose.waitUntil(TIMEOUT) {
                idle()
                var found = false
                scenario.onActivity { a -> tabs = views(a.window.decorView).filterIsInstance<TabLayout>().single(); found = tabs.tabCount > 0 }
                found
            }
            // The observation group's badge reads taken/total, as the trial list does.
            scenario.onActivity { tabs.getTabAt(1)!!.select() }
            waitForText("2/24")
            // The pager opens on its last page; the details are the first.
            scenario.onActivity { tabs.getTabAt(0)!!.select() }
            compose.waitUntil(TIMEOUT) {
                idle()
                var found = false
                scenario.onActivity { a ->
                    val texts = views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }
                    texts.firstOrNull { it.text == "Protocol.pdf" }?.takeIf { texts.map { t -> t.text.toString() }.containsAll(listOf(DESCRIPTION, "Maize")) }?.let { v ->
                        document = generateSequence(v as View) { it.parent as? View }.first { it.parent is RecyclerView }; found = true
                    }
                }
                found
            }
            // The sync downloaded the protocol from the server.
            val file = FileManager.getInstance().documentFile("protocol.pdf")
            compose.waitUntil(TIMEOUT) { idle(); file.isFile && file.length() == PROTOCOL.size.toLong() }
            scenario.onActivity { a ->
                assertEquals("Maize hybrid yield 2025", a.title.toString())
                assertEquals(listOf(R.string.trial_details_title, R.string.trial_observation_groups_title, R.string.visits).map(app::getString),
                    (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
                document.performClick()
                val viewer = shadowOf(a).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, viewer.action)
                assertEquals("application/pdf", viewer.type)
                assertEquals(PROTOCOL.toList(), a.contentResolver.openInputStream(viewer.data!!)!!.use { it.readBytes() }.toList())
                assertEquals("Protocol.pdf", a.contentResolver.query(viewer.data!!, null, null, null, null)!!
                    .use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) })
                shadowOf(a).clickMenuItem(R.id.overviewIcon)
                val overview = shadowOf(a).nextStartedActivityForResult.intent
                // The trial has two sites: its overview starts with the choice of site.
                assertEquals(OverviewSiteSelectionActivity::class.java.name, overview.component?.className)
                assertEquals(101, overview.getIntExtra("trial_id", 0))
            }
        }
    }

    /**
     * Create a visit: the visits tab lists the scheduled visits of the synced trial (SyncedTrial, written through the
     * app's stores); a tap on Harvest (no visit cap, a date asked) opens its form, titled for adding Harvest, whose
     * save stays off until a site is chosen; saved, the visit is a draft of that site in the store and the overview
     * opens on it.
     */
    @Test
    fun createVisitFromScheduledVisit() {
        openMainScreen { SyncedTrial.seedSharedStore() }.use {
            waitForText("Maize hybrid yield 2025")
            compose.onNodeWithText(app.getString(R.string.my_visits)).performClick()
            waitForText("Harvest")
            compose.onNodeWithText("Harvest").performClick()
            waitForText("South field")
            waitForText(app.getString(R.string.create_visit_title, "Harvest"))
            val save = compose.onNodeWithText(app.getString(R.string.save))
            save.assertIsNotEnabled()
            // The form scrolls; the rows below the screen's edge are scrolled to first.
            compose.onNodeWithText("South field").performScrollTo().performClick()
            compose.waitUntil(TIMEOUT) { idle(); SemanticsProperties.Disabled !in save.fetchSemanticsNode().config }
            save.performScrollTo().performClick()
            val overview = waitForStarted(OverviewRouterActivity::class.java)
            assertEquals(101, overview.getIntExtra("trial_id", 0))
            assertEquals("d-site-2", overview.getStringExtra("site_id"))
            val visit = GlobalContext.get().get<StoreDao>().listByKeysSorted(listOf(101)).filterIsInstance<VisitModel>()
                .single { it.id == overview.getStringExtra("visit_id") }
            assertEquals(listOf(702, "d-site-2", SyncState.DRAFT, LocalDate.today), listOf(visit.scheduledVisitId, visit.siteId, visit.state, visit.date))
        }
    }

    /** A visit done on the visits tab opens the overview on it: its trial, visit and site. */
    @Test
    fun visitOpensItsOverview() {
        openMainScreen { SyncedTrial.seedSharedStore() }.use {
            waitForText("Maize hybrid yield 2025")
            compose.onNodeWithText(app.getString(R.string.my_visits)).performClick()
            waitForText("Emergence")
            compose.onNodeWithText("Emergence").performClick()
            val overview = waitForStarted(OverviewRouterActivity::class.java)
            assertEquals(listOf(101, "v-1", "d-site-1"),
                listOf(overview.getIntExtra("trial_id", 0), overview.getStringExtra("visit_id"), overview.getStringExtra("site_id")))
        }
    }

    /**
     * QR reader from the menu: the camera looks at a plot's code (StandInCamera, decoded through ZXing); the code
     * handed back opens the site selection of that plot's trial, dataset and site. A code of no stored plot: an error.
     */
    @Test
    fun qrCodeOfAPlotOpensItsSiteSelection() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openMainScreen {
            SyncedTrial.seedSharedStore()
            GlobalContext.get().get<AnalyticsDao>().addAll(listOf(PlotModel("p-201", "201", 201, 1, 1, 1, SyncState.SYNCED,
                false, false, false, "h-p-201", null, null, listOf(EntryDimensionModel(1, 1, "d-site-2")), 101, 201)))
        }.use { main ->
            openMenuItem(R.string.action_qr_reader)
            val toReader = waitForStarted(QRReaderActivity::class.java)
            StandInCamera.scene = qrCode("p-201")
            val read = ActivityScenario.launchActivityForResult<QRReaderActivity>(Intent(toReader)).use { reader ->
                compose.waitUntil(TIMEOUT) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    var finishing = reader.state == Lifecycle.State.DESTROYED
                    if (!finishing) reader.onActivity { finishing = it.isFinishing }
                    finishing
                }
                reader.result
            }
            main.onActivity { shadowOf(it).receiveResult(toReader, read.resultCode, read.resultData) }
            val selection = waitForStarted(OverviewSiteSelectionActivity::class.java)
            assertEquals(listOf("p-201", 101, 201, "d-site-2"), listOf(selection.getStringExtra("plot_id"),
                selection.getIntExtra("trial_id", 0), selection.getIntExtra("dataset_id", 0), selection.getStringExtra("site_id")))

            openMenuItem(R.string.action_qr_reader)
            val again = waitForStarted(QRReaderActivity::class.java, times = 2)
            main.onActivity { shadowOf(it).receiveResult(again, read.resultCode, Intent().putExtra("extra_key_qr", "p-999")) }
            idle()
            assertEquals(app.getString(R.string.dialog_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        }
    }

    /** Filters: "show synced only" on the filter summary leaves no trial (the listed one is not selected for sync). */
    @Test
    fun syncedOnlyFilterLeavesNoTrial() {
        openMainScreen().use {
            waitForText("Maize hybrid yield 2025")
            clickIcon(1)
            waitForText(app.getString(R.string.show_synced_only))
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[0].performClick()
            compose.onNodeWithText(app.getString(R.string.button_show)).performScrollTo().performClick()
            waitForText(app.getString(R.string.empty_trial_list))
            assertTrue(compose.onAllNodesWithText("Maize hybrid yield 2025").fetchSemanticsNodes().isEmpty())
        }
    }

    /**
     * The sync toggle of a trial (in the trial selection the menu opens) raises the selection banner: revert takes it
     * back, "sync now" opens the sync screen. The menu opens the sync screen and the settings.
     */
    @Test
    fun syncToggleAndMenuOpenSyncAndSettings() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 262_144, 262_144)
        openMainScreen().use {
            waitForText("Maize hybrid yield 2025")
            val banner = app.getString(R.string.status_trials_selected_changed)
            // The trial's sync toggle (its row and its check box both have the role; the row takes the tap).
            val toggle = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)
            openMenuItem(R.string.action_get_trial_selection)
            compose.onAllNodes(toggle)[0].performClick()
            waitForText(banner)
            compose.onAllNodes(toggle)[0].assertIsOn()
            // Revert drops the choice and ends the selection.
            compose.onNodeWithText(app.getString(R.string.action_revert_selection).uppercase()).performClick()
            compose.waitUntil(TIMEOUT) { idle(); compose.onAllNodesWithText(banner).fetchSemanticsNodes().isEmpty() }
            assertTrue(compose.onAllNodes(toggle).fetchSemanticsNodes().isEmpty())
            openMenuItem(R.string.action_get_trial_selection)
            compose.onAllNodes(toggle)[0].performClick()
            waitForText(banner)
            compose.onNodeWithText(app.getString(R.string.action_sync_now).uppercase()).performClick()
            compose.waitUntil(TIMEOUT) { idle(); syncScreensStarted() == 1 }
            // Done ends the selection; the menu is back.
            compose.onNodeWithText(app.getString(R.string.done)).performClick()

            openMenuItem(R.string.action_update)
            compose.waitUntil(TIMEOUT) { idle(); syncScreensStarted() == 2 }
            openMenuItem(R.string.settings_menu_settings)
            waitForStarted(SettingsActivity::class.java)
        }
    }

    /** A resume (back from another screen) fetches the trial index again and leaves the trial selection as it was. */
    @Test
    fun resumeFetchesTrialIndexAndKeepsSelection() {
        openMainScreen().use { main ->
            fun fetches() = backend.server.requests().count { it.method() == "GET" && it.uri() == "/api/v2/tenants/acme/trials/" }
            val before = fetches()
            main.moveToState(Lifecycle.State.STARTED)
            main.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(TIMEOUT) { idle(); fetches() > before }
            assertTrue(compose.onAllNodesWithText(app.getString(R.string.done)).fetchSemanticsNodes().isEmpty())
        }
    }

    /**
     * The main screen asks for the notification permission before its first sync; refused, the sync goes on. Once
     * refused, the next start tells why first (the OK asks again).
     */
    @Test
    fun notificationPermissionAskedThenSyncGoesOn() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 262_144, 262_144)
        lateinit var mainIntent: Intent
        openMainScreen().use { main ->
            lateinit var ask: ShadowActivity.PermissionsRequest
            main.onActivity { ask = shadowOf(it).lastRequestedPermission; mainIntent = Intent(it.intent) }
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
            assertEquals(0, syncScreensStarted())
            main.onActivity { it.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
            compose.waitUntil(TIMEOUT) { idle(); syncScreensStarted() == 1 }
        }
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        ActivityScenario.launch<Activity>(mainIntent).use { main ->
            idle()
            val why = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(R.string.purchase_notifications_denied_message), shadowOf(why).message.toString())
            main.onActivity { assertEquals(null, shadowOf(it).lastRequestedPermission) }
            why.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            idle()
            main.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        }
    }

    /** After an earlier refusal the main screen tells why first; dismissed with back, the first sync goes on. */
    @Test
    fun notificationRationaleDismissedThenSyncGoesOn() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 262_144, 262_144)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        openMainScreen().use {
            val why = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(R.string.purchase_notifications_denied_message), shadowOf(why).message.toString())
            @Suppress("DEPRECATION") why.onBackPressed()
            compose.waitUntil(TIMEOUT) { idle(); syncScreensStarted() == 1 }
        }
    }

    private fun syncScreensStarted() =
        startedActivities().count { it.component?.className in listOf(SyncActivity::class.java.name, SyncSelectiveActivity::class.java.name) }

    private fun qrCode(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        return Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until width) for (y in 0 until height) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    /** The stub server's trial 101 with its dataset, two sites and two scheduled visits, in the app's shared store. */
    private fun seedSharedStore() {
        val db = GlobalContext.get().get<AppDatabase2>()
        db.dimensionMetaQueries.upsert("Site", "site", false, 1)
        db.trialQueries.insertTrial(101, "Maize hybrid yield 2025", "Yield and vigour of two maize hybrids on two sites.", "MHY",
            60, 75.0, 20.0, 12.0, 4, 4.0, 3.0, "rcbd", "none", LocalDate(2025, 4, 20), "random", false, 20, true,
            "left_right", "top_left", false, true, false, true, true, "active", "1", "ph-101-a", true, null, null, null, null,
            null, 1)
        db.datasetQueries.insertDataset(201, "Plot observations", "PLOT", 1200, 1600, 1, false, true, true, 101)
        db.datasetDimensionMetaQueries.insertEntity(301, 1, 1, "visible", true, true, true, 201, 1)
        for ((id, name) in listOf("d-site-1" to "North field", "d-site-2" to "South field")) {
            db.dimensionQueries.insertDimension(id, name, Instant.parse("2025-01-12T09:00:00Z"), 1)
            db.siteQueries.upsertSite(null, null, null, 1, null, null, id)
        }
        db.scheduledVisitQueries.insertScheduledVisit(701, "Emergence", "EMERG", 1, 14, null, 1, 1, false, null, 101)
        db.scheduledVisitQueries.insertScheduledVisit(702, "Harvest", "HARV", 2, 140, null, 1, null, true, null, 101)
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Runs what the app posted to the main looper; each wait below polls a concrete condition. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitForText(text: String) {
        compose.waitUntil(TIMEOUT) { idle(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The app bar's icon buttons from the left: search, filters, menu. */
    private fun clickIcon(index: Int) {
        val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
                SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        val id = compose.onAllNodes(button, useUnmergedTree = true).fetchSemanticsNodes()
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))[index].id
        compose.onNode(SemanticsMatcher("node $id") { it.id == id }, useUnmergedTree = true).performClick()
        idle()
    }

    private fun openMenuItem(item: Int) {
        waitForText("Maize hybrid yield 2025")
        clickIcon(2)
        waitForText(app.getString(item))
        compose.onNode(hasText(app.getString(item))).performClick()
        idle()
    }

    /** Signs in, passes the tenant selection and opens the main screen it starts; its trial list starts in the trial selection, which Done ends. */
    private fun openMainScreen(seed: () -> Unit = {}): ActivityScenario<Activity> {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tenant = ActivityScenario.launch<Activity>(launch).use {
            compose.waitUntil(TIMEOUT) { idle(); compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
            compose.onAllNodes(hasSetTextAction()).get(0).performTextInput("anna@acme.example")
            compose.onAllNodes(hasSetTextAction()).get(1).performTextInput("anna-pass-1")
            compose.onNodeWithText(app.getString(R.string.login_sign_in_with_email)).performScrollTo().performClick()
            compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("Acme Seeds").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Acme Seeds").performClick()
            waitForStarted(SelectTenantActivity::class.java)
        }
        val main = ActivityScenario.launch<Activity>(Intent(tenant).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use {
            waitForStarted(MainActivity::class.java)
        }
        seed()
        return ActivityScenario.launch<Activity>(Intent(main).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).also {
            waitForText("Maize hybrid yield 2025")
            waitForText(app.getString(R.string.done))
            compose.onNodeWithText(app.getString(R.string.done)).performClick()
            compose.waitUntil(TIMEOUT) { idle(); compose.onAllNodesWithText(app.getString(R.string.done)).fetchSemanticsNodes().isEmpty() }
        }
    }

    private val started = mutableListOf<Intent>()

    private fun startedActivities(): List<Intent> {
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started
    }

    /** Waits until the app started [type] the given number of times; the last intent. */
    private fun waitForStarted(type: Class<out Activity>, times: Int = 1): Intent {
        val name = type.name
        compose.waitUntil(TIMEOUT) { idle(); startedActivities().count { it.component?.className == name } >= times }
        return started.last { it.component?.className == name }
    }

    companion object {
        private const val TIMEOUT = AppSteps.TIMEOUT
        private const val DESCRIPTION = "Yield and vigour of two maize hybrids on two sites."
        private val PROTOCOL = byteArrayOf(37, 80, 68, 70, 45, 49, 46, 52)
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
