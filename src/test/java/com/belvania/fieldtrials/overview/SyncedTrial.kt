/*
 * Puts trial 101 into the app's shared store in the shape a sync leaves it, so tests can start
 * from synced rows without running a sync. The rows go in through the same DAOs, fetched from
 * Koin, and they point at each other by id: the trial, the dataset, the dimension metas, the
 * dimensions, the traits, the scheduled visits and the visit. giveOldFarmTheMaizeTrial edits the
 * stub server's data instead, so a real sync brings the trial down. texts reads query results back
 * from the same store for assertions.
 */
package com.belvania.fieldtrials.overview

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.TableDao
import app.models.BrameTorModel
import app.models.DatasetDimensionMetaLimitModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.EntryDimensionModel
import app.models.MeasurementType2
import app.models.Observation
import app.models.PlotModel
import app.models.ScheduledVisitModel
import app.models.SiteModel
import app.models.SyncState
import app.models.TrialModel
import app.models.VisitModel
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import com.fasterxml.jackson.databind.node.ObjectNode
import org.koin.java.KoinJavaComponent
import stubs.server.StubServer

/**
 * Trial 101 of the server stand-in (stubs/server/data.json) as a sync leaves it in the app's stores: the tests write
 * the synced rows through the same stores (DAOs) the syncs write, which is quicker than running a sync.
 */
object SyncedTrial {
    /**
     * Used as the trial's id, as the dataset's, scheduled visits' and plots' owner, and matched by
     * the job test's query on Trial id 101.
     */
    const val TRIAL = 101
    /**
     * A fixed instant, so the dimension rows carry the same creation time on every run.
     */
    private val created = Instant.parse("2025-01-12T09:00:00Z")

    /**
     * Resolves from Koin's global context, so the app's Koin must already be started when any seed
     * or query runs.
     */
    private inline fun <reified T : Any> store(): T = KoinJavaComponent.get(T::class.java)

    /** The company gives Old Farm Research (selective sync off) a copy of the maize trial, 101, and renews it. */
    fun giveOldFarmTheMaizeTrial(server: StubServer) = server.edit { data ->
        val tenants = data.withArray("tenants")
        // The copy is needed because Jackson adds the node itself, not a copy; without it, both
        // tenants would share one trial object and an edit to one would show in the other. first()
        // throws if no acme tenant exists, and the expiration date set next renews oldfarm.
        val trial = tenants.first { it["slug"].asText() == "acme" }["trials"][0].deepCopy<ObjectNode>()
        (tenants.first { it["slug"].asText() == "oldfarm" } as ObjectNode).put("expiration_date", "2099-12-31")
            .putArray("trials").add(trial)
    }

    /** The shared store (SQLDelight): what the site selection and the overview read; [configure] changes the trial. */
    fun seedSharedStore(configure: (TrialModel) -> TrialModel = { it }) {
        // configure gets the fully built model and its result is stored; the default keeps the
        // trial unchanged.
        store<ExperimentDao>().replaceAll(listOf(configure(TrialModel(
            TRIAL, "Maize hybrid yield 2025", "Yield and vigour of two maize hybrids on two sites.", "maize-hybrid-yield-2025",
            60, 75.0, 20.0, 12.0, 4, 4.0, 3.0, "rcbd", "none", LocalDate(2025, 4, 20), "random", false, 20, true,
            "left_right", "top_left", false, true, false, true, true, "active", "1", "ph-101-a", true, "st-1", "c-maize",
            "ct-1", "fp-1", "it-1", 1, emptyList<Any>(),
        ))))
        // Metas 1, 2 and 3 are site, crop variety and repetition; the dimensions below and the
        // dataset metas refer to them by these ids.
        store<TableDao>().addAll(listOf(DimensionMetaModel(1, "Site", "site", false),
            DimensionMetaModel(2, "Crop variety", "crop_variety", false), DimensionMetaModel(3, "Repetition", "repetition", false)))
        // Two dimensions per meta, for example d-var-1 and d-var-2 under meta 2.
        store<SyncDao>().addAll(listOf(
            dimension("d-site-1", "North field", 1), dimension("d-site-2", "South field", 1),
            dimension("d-var-1", "Hybrid A-12", 2), dimension("d-var-2", "Hybrid B-7", 2),
            dimension("d-rep-1", "Rep 1", 3), dimension("d-rep-2", "Rep 2", 3),
        ))
        store<EventDao>().addAll(listOf(SiteModel("d-site-1", 52.0907, 5.1214, 1, 1, 1, null),
            SiteModel("d-site-2", 46.253, 20.1414, null, 1, 2, null)))
        // Dataset 201 is the one the traits, dataset metas and plots name.
        store<SetDao>().replaceAll(listOf(DatasetModel(201, "Plot observations", "PLOT", 1200, 1600, 1, false, true, true, TRIAL)))
        // Each of the three dataset metas belongs to dataset 201, and its limits name the
        // dimension ids of one meta: sites, then varieties, then repetitions.
        store<CounterDao>().replaceAll(listOf(
            DatasetDimensionMetaModel(301, 1, 1, "visible", true, false, true, 201, 1, listOf(
                DatasetDimensionMetaLimitModel(3, null, false, "d-site-1"), DatasetDimensionMetaLimitModel(4, null, false, "d-site-2"))),
            DatasetDimensionMetaModel(302, 2, 2, "visible", true, true, false, 201, 2, listOf(
                DatasetDimensionMetaLimitModel(1, "Hybrid A", false, "d-var-1"), DatasetDimensionMetaLimitModel(2, "Hybrid B", false, "d-var-2"))),
            DatasetDimensionMetaModel(303, 3, 3, "visible", true, true, false, 201, 3, listOf(
                DatasetDimensionMetaLimitModel(5, null, false, "d-rep-1"), DatasetDimensionMetaLimitModel(6, null, false, "d-rep-2"))),
        ))
        // Orders 1 to 4 put plant height in fact slot mes_1, which the overview test reads as
        // plantHeight.
        store<GroupDao>().replaceAll(listOf(
            trait(401, "Plant height", "PH", 1, MeasurementType2.DECIMAL, min = 0.0, max = 400.0, help = "Height from soil to tassel tip"),
            trait(402, "Vigour", "VIG", 2, MeasurementType2.CHOICE),
            trait(403, "Plot photo", "PIC", 3, MeasurementType2.PICTURE),
            trait(404, "Notes", "NOTE", 4, MeasurementType2.TEXT),
        ))
        // Both scheduled visits belong to TRIAL; 701 is the one the stored visit uses.
        store<ImpressionDao>().replaceAll(listOf(
            ScheduledVisitModel(701, "Emergence", "EMERG", 1, 14, null, 1, 1, false, null, TRIAL),
            ScheduledVisitModel(702, "Harvest", "HARV", 2, 140, null, 1, null, true, null, TRIAL),
        ))
        // Each pair takes a scheduled visit id and a trait id from above, for example 801 ties 701
        // to 401.
        store<CampaignDao>().replaceAll(listOf(Observation(801, 701, 401), Observation(802, 701, 402),
            Observation(803, 702, 401), Observation(804, 702, 403), Observation(805, 702, 404)))
        // The same instant fills both time fields of the visit.
        val visitTime = Instant.parse("2025-05-04T07:30:00Z")
        // A single synced visit, v-1, on scheduled visit 701 at d-site-1.
        store<StoreDao>().addAll(listOf(VisitModel("v-1", LocalDate(2025, 5, 4), visitTime, visitTime, SyncState.SYNCED,
            false, false, "v-1", 701, "d-site-1")))
    }

    /**
     * Every dimension is stored as synced, with the fixed creation time and no entries.
     */
    private fun dimension(id: String, name: String, meta: Int) =
        DimensionModel(id, name, null, SyncState.SYNCED, created, meta, emptyList())

    /** A trait of the dataset as the sync stores it (its values in the fact slot mes_<order>). */
    fun trait(id: Int, name: String, code: String, order: Int, type: MeasurementType2, min: Double? = null, max: Double? = null,
              help: String? = null) =
        BrameTorModel(id, name, code, order, order, type, true, min, max, null, null, null, null, help, false, false,
            false, false, false, false, null, null, 201, null, null, null, null, emptyList(), emptyList())

    /** North field's four plots (site, variety and repetition by their metas' internal order), as the v2 sync stores them. */
    fun seedPlots() = store<AnalyticsDao>().addAll(listOf(Triple("p-101", "d-var-1", "d-rep-1"),
        Triple("p-102", "d-var-2", "d-rep-1"), Triple("p-201", "d-var-2", "d-rep-2"), Triple("p-202", "d-var-1", "d-rep-2"))
        .mapIndexed { i, (id, variety, rep) ->
            PlotModel(id, id.removePrefix("p-"), id.removePrefix("p-").toInt(), 1, i % 2 + 1, i / 2 + 1, SyncState.SYNCED,
                false, false, false, id, "d-site-1", null,
                listOf(EntryDimensionModel(1, 1, "d-site-1"), EntryDimensionModel(2, 2, variety), EntryDimensionModel(3, 3, rep)), TRIAL, 201)
        })

    /** The first column (as text) of a query's rows on the shared store. */
    fun texts(sql: String, vararg args: String): List<String?> = store<SqlDriver>().executeQuery(null, sql, { c ->
        val rows = mutableListOf<String?>()
        // Reads column 0 of each row as a string; a SQL NULL comes back as null.
        while (c.next().value) rows += c.getString(0)
        // The rows are returned as a read-only copy, in the order the query gives them; the
        // arguments are bound as strings from index 0, and args.size tells the driver how many
        // there are.
        QueryResult.Value(rows.toList())
    }, args.size) { args.forEachIndexed { i, a -> bindString(i, a) } }.value
}
