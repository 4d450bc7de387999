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
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.DimensionMeta
import com.belvania.fieldtrials.backend.db.models.Plot
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation
import com.belvania.fieldtrials.backend.db.models.Site
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.Validation
import com.belvania.fieldtrials.backend.db.models.Visit
import com.belvania.fieldtrials.utils.Dao
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.Date
import java.util.UUID
import org.koin.java.KoinJavaComponent
import stubs.server.StubServer

/**
 * Trial 101 of the server stand-in (stubs/server/data.json) as a sync leaves it in the app's stores: the tests write
 * the synced rows through the same stores (DAOs) the syncs write, which is quicker than running a sync.
 */
object SyncedTrial {
    const val TRIAL = 101
    private val created = Instant.parse("2025-01-12T09:00:00Z")

    private inline fun <reified T : Any> store(): T = KoinJavaComponent.get(T::class.java)

    /** The company gives Old Farm Research (selective sync off) a copy of the maize trial, 101, and renews it. */
    fun giveOldFarmTheMaizeTrial(server: StubServer) = server.edit { data ->
        val tenants = data.withArray("tenants")
        val trial = tenants.first { it["slug"].asText() == "acme" }["trials"][0].deepCopy<ObjectNode>()
        (tenants.first { it["slug"].asText() == "oldfarm" } as ObjectNode).put("expiration_date", "2099-12-31")
            .putArray("trials").add(trial)
    }

    /** The shared store (SQLDelight): what the site selection and the overview read; [configure] changes the trial. */
    fun seedSharedStore(configure: (TrialModel) -> TrialModel = { it }) {
        store<ExperimentDao>().replaceAll(listOf(configure(TrialModel(
            TRIAL, "Maize hybrid yield 2025", "Yield and vigour of two maize hybrids on two sites.", "maize-hybrid-yield-2025",
            60, 75.0, 20.0, 12.0, 4, 4.0, 3.0, "rcbd", "none", LocalDate(2025, 4, 20), "random", false, 20, true,
            "left_right", "top_left", false, true, false, true, true, "active", "1", "ph-101-a", true, "st-1", "c-maize",
            "ct-1", "fp-1", "it-1", 1, emptyList<Any>(),
        ))))
        store<TableDao>().addAll(listOf(DimensionMetaModel(1, "Site", "site", false),
            DimensionMetaModel(2, "Crop variety", "crop_variety", false), DimensionMetaModel(3, "Repetition", "repetition", false)))
        store<SyncDao>().addAll(listOf(
            dimension("d-site-1", "North field", 1), dimension("d-site-2", "South field", 1),
            dimension("d-var-1", "Hybrid A-12", 2), dimension("d-var-2", "Hybrid B-7", 2),
            dimension("d-rep-1", "Rep 1", 3), dimension("d-rep-2", "Rep 2", 3),
        ))
        store<EventDao>().addAll(listOf(SiteModel("d-site-1", 52.0907, 5.1214, 1, 1, 1, null),
            SiteModel("d-site-2", 46.253, 20.1414, null, 1, 2, null)))
        store<SetDao>().replaceAll(listOf(DatasetModel(201, "Plot observations", "PLOT", 1200, 1600, 1, false, true, true, TRIAL)))
        store<CounterDao>().replaceAll(listOf(
            DatasetDimensionMetaModel(301, 1, 1, "visible", true, false, true, 201, 1, listOf(
                DatasetDimensionMetaLimitModel(3, null, false, "d-site-1"), DatasetDimensionMetaLimitModel(4, null, false, "d-site-2"))),
            DatasetDimensionMetaModel(302, 2, 2, "visible", true, true, false, 201, 2, listOf(
                DatasetDimensionMetaLimitModel(1, "Hybrid A", false, "d-var-1"), DatasetDimensionMetaLimitModel(2, "Hybrid B", false, "d-var-2"))),
            DatasetDimensionMetaModel(303, 3, 3, "visible", true, true, false, 201, 3, listOf(
                DatasetDimensionMetaLimitModel(5, null, false, "d-rep-1"), DatasetDimensionMetaLimitModel(6, null, false, "d-rep-2"))),
        ))
        store<GroupDao>().replaceAll(listOf(
            trait(401, "Plant height", "PH", 1, MeasurementType2.DECIMAL, min = 0.0, max = 400.0, help = "Height from soil to tassel tip"),
            trait(402, "Vigour", "VIG", 2, MeasurementType2.CHOICE),
            trait(403, "Plot photo", "PIC", 3, MeasurementType2.PICTURE),
            trait(404, "Notes", "NOTE", 4, MeasurementType2.TEXT),
        ))
        store<ImpressionDao>().replaceAll(listOf(
            ScheduledVisitModel(701, "Emergence", "EMERG", 1, 14, null, 1, 1, false, null, TRIAL),
            ScheduledVisitModel(702, "Harvest", "HARV", 2, 140, null, 1, null, true, null, TRIAL),
        ))
        store<CampaignDao>().replaceAll(listOf(Observation(801, 701, 401), Observation(802, 701, 402),
            Observation(803, 702, 401), Observation(804, 702, 403), Observation(805, 702, 404)))
        val visitTime = Instant.parse("2025-05-04T07:30:00Z")
        store<StoreDao>().addAll(listOf(VisitModel("v-1", LocalDate(2025, 5, 4), visitTime, visitTime, SyncState.SYNCED,
            false, false, "v-1", 701, "d-site-1")))
    }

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
        while (c.next().value) rows += c.getString(0)
        QueryResult.Value(rows.toList())
    }, args.size) { args.forEachIndexed { i, a -> bindString(i, a) } }.value

    /**
     * The v1 store (OrmLite), written as the v1 sync's save handler writes it.
     */
    fun seedV1Store(configure: (Trial) -> Unit = {}) {
        val helper = (FieldTrialsApplication.getInstance() as FieldTrialsApplication).databaseHelper
        val trial = Trial("$TRIAL").apply {
            name = "Maize hybrid yield 2025"; code = "maize-hybrid-yield-2025"; state = "active"; plotDesign = "rcbd"
            stage = 1; crop = Dimension("c-maize"); scheduledPlantingDate = Date(1745107200000)
            requiredLocationAccuracy = 20; warnLocationAccuracy = false; canEdit = true; enableBidirSync = true
            startingCorner = "top_left"; walkOrder = "left_right"
        }
        Dao.trial.createOrUpdate(trial.also(configure))
        val metas = listOf("1" to "site", "2" to "crop_variety", "3" to "repetition").map { (id, slug) ->
            DimensionMeta(id).apply { name = slug; this.slug = slug; isDate = false }.also { Dao.dm.createOrUpdate(it) }
        }
        val dims = listOf("d-site-1" to 0, "d-site-2" to 0, "d-var-1" to 1, "d-var-2" to 1, "d-rep-1" to 2, "d-rep-2" to 2)
        dims.forEach { (id, meta) ->
            Dao.dimension.createOrUpdate(Dimension(id).apply {
                name = mapOf("d-site-1" to "North field", "d-site-2" to "South field", "d-var-1" to "Hybrid A-12",
                    "d-var-2" to "Hybrid B-7", "d-rep-1" to "Rep 1", "d-rep-2" to "Rep 2").getValue(id)
                anonymizedCode = ""; state = "synced"; createdTimestamp = Date(created.toEpochMilliseconds()); dimensionMeta = metas[meta]
            })
        }
        listOf("d-site-1" to (52.0907 to 5.1214), "d-site-2" to (46.253 to 20.1414)).forEach { (id, at) ->
            Dao.site.createOrUpdate(Site(id).apply { dimension = Dimension(id); lat = at.first; lng = at.second })
        }
        val dataset = Dataset("201").apply {
            name = "Plot observations"; code = "PLOT"; order = 1; imageResolutionWidth = 1600; imageResolutionHeight = 1200
            forceSiteSelection = true; canAddFact = true; this.trial = trial
        }
        Dao.dataset.createOrUpdate(dataset)
        val ddms = (1..3).map { n ->
            DatasetDimensionMeta("30$n").apply {
                this.dataset = dataset; dimensionMeta = metas[n - 1]; order = n; internalOrder = n; visibility = "visible"
                useForPlot = n > 1; required = true; allowCreate = n == 1; this.trial = Trial()
            }.also { Dao.ddm.createOrUpdate(it) }
        }
        listOf(Triple("1", 1, "d-var-1"), Triple("2", 1, "d-var-2"), Triple("3", 0, "d-site-1"), Triple("4", 0, "d-site-2"),
            Triple("5", 2, "d-rep-1"), Triple("6", 2, "d-rep-2")).forEach { (id, ddm, dim) ->
            Dao.ddmLimitTo.createOrUpdate(DDMLimitTo(id).apply { datasetDimensionMeta = ddms[ddm]; dimension = Dimension(dim); nameOverride = "" })
        }
        fun trait(id: String, name: String, order: Int, type: String, min: Double? = null, max: Double? = null) =
            BrameTor(id).apply {
                this.name = name; code = name.uppercase(); this.order = order; internalOrder = order; this.type = type
                this.dataset = dataset; fileName = ""; filePublicURL = ""
                validation = Validation().apply { required = false; number_min_value = min; number_max_value = max }
            }.also { Dao.mm.createOrUpdate(it) }
        trait("401", "Plant height", 1, "decimal", 0.0, 400.0)
        trait("404", "Notes", 2, "string")
        val visits = listOf("701" to "Emergence", "702" to "Harvest").mapIndexed { i, (id, name) ->
            ScheduledVisit(id).apply { this.name = name; code = name.uppercase(); this.order = i + 1; nMinVisits = 1; this.trial = trial }
                .also { Dao.scheduledVisit.createOrUpdate(it) }
        }
        val observations = helper.getDao(ScheduledVisitObservation::class.java)
        listOf("801" to "401", "802" to "404").forEach { (id, mm) ->
            observations.createOrUpdate(ScheduledVisitObservation().apply { this.id = id; scheduledVisit = visits[0]; brameTor = BrameTor(mm) })
        }
        Dao.visit.createOrUpdate(Visit("v-1").apply {
            site = Dimension("d-site-1"); scheduledVisit = visits[0]; date = Date(1746316800000); timestamp = date
            createdTimestamp = date; historyId = UUID.randomUUID(); state = "synced"
        })
        listOf(Triple("p-101", "d-var-1", "d-rep-1"), Triple("p-102", "d-var-2", "d-rep-1"),
            Triple("p-201", "d-var-2", "d-rep-2"), Triple("p-202", "d-var-1", "d-rep-2")).forEachIndexed { i, (id, variety, rep) ->
            Dao.plot.createOrUpdate(Plot().apply {
                this.id = id; name = id.removePrefix("p-"); number = name.toInt(); this.dataset = dataset; this.trial = trial
                referenceDimId = "d-site-1"; columnPosition = i % 2 + 1; rangePosition = i / 2 + 1; state = "synced"; length = 1
                historyId = UUID.randomUUID(); setDimension(ddms[0], "d-site-1"); setDimension(ddms[1], variety); setDimension(ddms[2], rep)
            })
        }
    }
}
