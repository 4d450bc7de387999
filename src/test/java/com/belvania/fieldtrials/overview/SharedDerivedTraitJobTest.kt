package com.belvania.fieldtrials.overview

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.sync.SelectiveSyncViewModel
import app.sync11.SyncState2
import app.sync7.SyncController
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DerivedTraitModel
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.ObservationReferenceModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowStatFs

/**
 * Issue 8, derived traits on the shared store: on acme's trial as its selective sync stored it, "Height (m)" =
 * PH / 100 is calculated from the overview's global menu over the plant height entered there (the core's SQL under
 * the shared store's names, run on shared-db.db).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class SharedDerivedTraitJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = AppSteps(compose)

    /** The derived trait as a v2 sync leaves it: its meta and observation rows, its formula's recipe and tables. */
    private fun seedDerivedTrait() {
        val driver = GlobalContext.get().get<SqlDriver>()
        driver.execute(null, "INSERT INTO BrameTor (id, name, code, `order`, internalOrder, type, isRequired, " +
            "shouldBeUsedForPlantingDate, isLocationPrecisionCheckDisabled, shouldAutoFill, shouldAllowCreatingDimension, " +
            "isDerived, shouldBeCalculated, datasetId) VALUES (405, 'Height (m)', 'HM', 5, 5, 'decimal', 0, 0, 0, 0, 0, 1, 1, 201)", 0)
        driver.execute(null, "INSERT INTO ScheduledVisitObservation (id, scheduledVisitId, brameTorId) VALUES (806, 701, 405)", 0)
        // The stub's plots name their site only as reference dimension; the plot dataset's site slot (dim_1), which
        // the calculation joins the plots on, holds it as in the OrmLite seed (SyncedTrial.seedV1Store).
        driver.execute(null, "UPDATE Plot SET dim_1 = referenceDimensionId WHERE trialId = 101", 0)
        fun trait(id: String, code: String, order: Int, formula: DerivedTraitModel?) = BrameTorModel(id, code, "201",
            code, order, order, "decimal", null, null, null, null, null, emptyList(), false, false, false, false,
            formula != null, formula, null)
        fun node(operation: String, value: String? = null, ref: ObservationReferenceModel? = null, vararg children: DerivedTraitModel) =
            DerivedTraitModel(operation, value, null, null, ref, children.toList())
        val formula = node("/", null, null, node("var", ref = ObservationReferenceModel("PH", null, null)), node("const", "100"))
        runBlocking {
            GlobalContext.get().get<DerivedTraitManager>().parseFormulasAndCreateTables(
                listOf(DatasetModel("201", "${SyncedTrial.TRIAL}", "Plot observations", "PLOT", 1)),
                listOf(trait("401", "PH", 1, null), trait("405", "HM", 5, formula)),
                listOf(ScheduledVisitModel("701", "${SyncedTrial.TRIAL}", "Emergence", "EMERG", 1, 14)),
                listOf(ScheduledVisitObservationModel("801", "701", "401"), ScheduledVisitObservationModel("806", "701", "405")),
                listOf(DimensionMetaModel("1", "Site", "site", false), DimensionMetaModel("2", "Crop variety", "crop_variety", false),
                    DimensionMetaModel("3", "Repetition", "repetition", false)),
                emptyList(),
                listOf(DatasetDimensionMetaModel("301", "201", "1", 1, 1, false), DatasetDimensionMetaModel("302", "201", "2", 2, 2, true),
                    DatasetDimensionMetaModel("303", "201", "3", 3, 3, true)),
            )
        }
    }

    @Test
    fun `the global menu calculates a derived trait from an entered value on a v2-synced trial`() {
        val main = steps.toMainScreen()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        val sync = steps.open(main).use { steps.waitForStarted(SyncSelectiveActivity::class.java) }
        val selection = GlobalContext.get().get<SelectiveSyncViewModel>()
        compose.waitUntil(AppSteps.TIMEOUT) { steps.idle(); runBlocking { selection.observeTrialItems().first() }.any { it.id == 101 } }
        selection.toggleOnDisk(101, true)
        val controller = GlobalContext.get().get<SyncController>()
        steps.open(sync).use {
            compose.waitUntil(60_000) { steps.idle(); controller.getState().value is SyncState2.Done }
        }
        seedDerivedTrait()

        OverviewScreen(OverviewScreen.intent(SyncedOverviewJobTest.VISIT)).use { screen ->
            screen.tap(screen.cells("Plant height")[0])
            screen.dialog()?.takeIf { it.isShowing }?.let { screen.onScreen { _ -> it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() } }
            screen.idle()
            screen.type("150")
            screen.tap(screen.byId(R.id.button_action))
            screen.waitUntil {
                GlobalContext.get().get<SqlDriver>().executeQuery(null, "SELECT mes_1 FROM Fact WHERE id = '$FACT'",
                    { c -> QueryResult.Value(if (c.next().value) c.getString(0) else null) }, 0).value?.toDouble() == 150.0
            }
            screen.tap(screen.byId<View>(R.id.action_danger))
            screen.waitUntil { ShadowPopupMenu.getLatestPopupMenu() != null }
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            val calculate = menu.menu.findItem(R.id.action_pictures)
            screen.onScreen { shadowOf(menu).onMenuItemClickListener.onMenuItemClick(calculate) }
            screen.waitUntil { screen.value(screen.cells("Height (m)")[0]) == "1.5" }
            assertEquals("1.5", screen.value(screen.cells("Height (m)")[0]))
        }
    }

    companion object {
        private const val FACT = "5f0c2b1e-7a44-4c1b-9a51-0d3f6e2a1f01"

        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
