/*
 * Seeds a derived trait before the overview opens, enters a plant height and runs the calculation
 * from the global popup menu. seedDerivedTrait runs as OverviewScreen's seed. It writes the trait
 * row and its visit link into the DAOs, then hands the dataset, traits, visit, visit observations
 * and dimension metadata to DerivedTraitManager. The test waits for the stored value before it
 * opens the menu, so the formula reads 150 and not an empty value.
 */
package com.belvania.fieldtrials.overview

import android.view.View
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.GroupDao
import app.models.MeasurementType2
import app.models.Observation
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.StubBackend
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DerivedTraitModel
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.ObservationReferenceModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Derived traits: "Height (m)" = PH / 100 over the plant height entered in the overview, calculated from
 * the overview's global menu with the recipes the sync stored (DerivedTraitManager, SQL on the app's store).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class DerivedTraitJobTest {

    /**
     * The derived trait as the v2 sync leaves it: its rows in the shared store and the parsed formula's recipe and
     * tables (the sync's AggregationEvaluator hands them to DerivedTraitManager).
     */
    private fun seedDerivedTrait() {
        // Trait 405 sits at order 5 and is stored as not required, derived and to be calculated,
        // so the overview lists it as a calculated cell.
        KoinJavaComponent.get<GroupDao>(GroupDao::class.java).replaceAll(listOf(SyncedTrial.trait(405, "Height (m)", "HM", 5,
            MeasurementType2.DECIMAL).copy(isRequired = false, isDerived = true, shouldBeCalculated = true)))
        // Links observation 806 to visit 701 and trait 405, the same ids as the scheduled visit
        // observation 806 handed to the manager below.
        KoinJavaComponent.get<CampaignDao>(CampaignDao::class.java).replaceAll(listOf(Observation(806, 701, 405)))
        // The formula flag passed to BrameTorModel is true exactly when a formula is given, so PH
        // and VIG stay plain traits. The order fills two fields.
        fun trait(id: String, code: String, order: Int, formula: DerivedTraitModel?, type: String = "decimal") = BrameTorModel(id,
            code, "201", code, order, order, type, null, null, null, null, null, emptyList(), false, false, false, false,
            formula != null, formula, null)
        // Builds one formula tree node: an operation with an optional constant value, an optional
        // trait reference and any child nodes.
        fun node(operation: String, value: String? = null, ref: ObservationReferenceModel? = null, vararg children: DerivedTraitModel) =
            DerivedTraitModel(operation, value, null, null, ref, children.toList())
        // HM = PH / 100: the var child reads PH and the const child is "100". With PH at 150 this
        // gives 150 / 100 = 1.5, the value asserted at the end.
        val formula = node("/", null, null, node("var", ref = ObservationReferenceModel("PH", null, null)), node("const", "100"))
        // runBlocking makes the tables exist before OverviewScreen launches the activity, because
        // seed() runs before the intent is returned.
        runBlocking {
            // Dataset 201 gets dimensions 1 to 3 in order. Visit 701 gets observations 801, 802
            // and 806 for traits 401, 402 and 405.
            KoinJavaComponent.get<DerivedTraitManager>(DerivedTraitManager::class.java).parseFormulasAndCreateTables(
                listOf(DatasetModel("201", "${SyncedTrial.TRIAL}", "Plot observations", "PLOT", 1)),
                listOf(trait("401", "PH", 1, null), trait("402", "VIG", 2, null, "choice"), trait("405", "HM", 5, formula)),
                listOf(ScheduledVisitModel("701", "${SyncedTrial.TRIAL}", "Emergence", "EMERG", 1, 14)),
                listOf(ScheduledVisitObservationModel("801", "701", "401"), ScheduledVisitObservationModel("802", "701", "402"),
                    ScheduledVisitObservationModel("806", "701", "405")),
                listOf(DimensionMetaModel("1", "Site", "site", false), DimensionMetaModel("2", "Crop variety", "crop_variety", false),
                    DimensionMetaModel("3", "Repetition", "repetition", false)),
                emptyList(),
                listOf(DatasetDimensionMetaModel("301", "201", "1", 1, 1, false), DatasetDimensionMetaModel("302", "201", "2", 2, 2, true),
                    DatasetDimensionMetaModel("303", "201", "3", 3, 3, true)),
            )
        }
    }

    @Test
    fun `the global menu calculates a derived trait from an entered value`() = OverviewScreen(seed = ::seedDerivedTrait).use { screen ->
        screen.enter(screen.cells("Plant height")[0], "150")
        // The formula reads the stored value: PH (mes_1) holds the 150 entered.
        screen.waitUntil { SyncedTrial.texts("SELECT mes_1 FROM Fact").map { it?.toDouble() } == listOf(150.0) }
        // action_danger opens the global popup menu. It appears only after the main looper runs,
        // hence the wait.
        screen.tap(screen.byId<View>(R.id.action_danger))
        screen.waitUntil { ShadowPopupMenu.getLatestPopupMenu() != null }
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The calculate entry is the menu item with id action_pictures.
        val calculate = menu.menu.findItem(R.id.action_pictures)
        // The click goes through the popup's listener on the activity thread, as a tap on the item
        // would.
        screen.onScreen { org.robolectric.Shadows.shadowOf(menu).onMenuItemClickListener.onMenuItemClick(calculate) }
        // The calculation finishes asynchronously, so the cell is polled until it shows 1.5.
        screen.waitUntil { screen.value(screen.cells("Height (m)")[0]) == "1.5" }
        assertEquals("1.5", screen.value(screen.cells("Height (m)")[0]))
    }

    companion object {
        /**
         * One StubBackend rule serves every test of the class.
         */
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
