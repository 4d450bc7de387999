package com.belvania.fieldtrials.overview.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture
import com.belvania.fieldtrials.backend.db.models.BrameTorType
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.DimensionMeta
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice
import com.belvania.fieldtrials.backend.db.models.MeasurementType
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.Unit
import com.belvania.fieldtrials.backend.db.models.UnitSystem
import com.belvania.fieldtrials.backend.db.models.Validation
import com.belvania.fieldtrials.backend.db.models.Visit
import app.changelog.ChangeReasonLogData
import app.data.MeasurementRepository
import app.models.EntryDimensionModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.MeasurementType2
import app.models.SyncState
import app.models.VisitModel
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape
import com.belvania.fieldtrials.backend.db.models.MultiPicture
import com.belvania.fieldtrials.utils.JSONUtils
import app.data.ChangeSink
import app.inappmessaging.storage.QueueDao
import app.models.LocationMeasurementValue
import app.models.SinglePictureMeasurementValueItem
import app.repository.SyncGateway
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.UUID
import org.koin.java.KoinJavaComponent

/**
 * The overview grid's reads on the shared store (SQLDelight, shared-db.db), which both syncs of a v2 tenant fill:
 * the trial's models as the grid's in-memory OrmLite models (their related lists filled as the OrmLite fetches fill
 * them), and the grid's own SQL, written for OrmLite's names, run under the shared schema's names.
 */
object SharedStore {
    private val driver: SqlDriver get() = KoinJavaComponent.get(SqlDriver::class.java)

    /** OrmLite's table and column names as the grid's SQL writes them, and the shared schema's. */
    private val names = listOf(
        Regex("\\b([A-Za-z]+)_id\\b") to "$1Id",
        Regex("\\b_id\\b") to "id",
        Regex("\\breferenceDimId\\b") to "referenceDimensionId",
        Regex("\\bdeleted\\b") to "isDeleted",
        Regex("\\boptional\\b") to "isOptional",
        Regex("\\bddmLimitTo\\b") to "DatasetDimensionMetaLimit",
        Regex("\\btrialLimitTo\\b") to "TrialLimit",
        Regex("\\brangePosition\\b") to "rowPosition",
        Regex("\\buseForPlot\\b") to "shouldBeUsedForPlot",
        Regex("\\buseForPlantingDate\\b") to "shouldBeUsedForPlantingDate",
        Regex("\\bmarkedCompleted\\b") to "isCompleted",
        // OrmLite stores no name override as '', the shared store as NULL.
        Regex("\\b((?:\\w+\\.)?)nameOverride\\b") to "COALESCE($1nameOverride, '')",
    )

    @JvmStatic
    fun sql(ormLiteSql: String): String = names.fold(ormLiteSql) { sql, (name, shared) -> name.replace(sql, shared) }

    /** The rows (each of columns values, as text) of the grid's SQL, run on the shared store. */
    @JvmStatic
    fun rows(ormLiteSql: CharSequence, args: List<String?>, columns: Int): List<Array<String?>> =
        query(sql(ormLiteSql.toString()), args, columns)

    private fun query(sql: String, args: List<String?>, columns: Int): List<Array<String?>> = driver.executeQuery(
        null, sql, { cursor ->
            val rows = mutableListOf<Array<String?>>()
            while (cursor.next().value) rows += Array(columns) { cursor.getString(it) }
            QueryResult.Value(rows.toList())
        }, args.size
    ) { args.forEachIndexed { i, arg -> bindString(i, arg) } }.value

    private fun bool(value: String?) = value == "1"
    private fun instant(value: String?): Date? = value?.let { Date.from(Instant.parse(it)) }
    private fun day(value: String?): Date? =
        value?.let { Date.from(LocalDate.parse(it.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant()) }

    @JvmStatic
    fun trial(trialId: String): Trial {
        val row = query(
            "SELECT id, name, code, state, plotDesign, requiredLocationAccuracy, warnLocationAccuracy, canEdit, " +
                "enableBidirectionalSync, disablePicturesFromGallery, customPlotNumbers, scheduledPlantingDate, " +
                "startingCorner, walkOrder, shouldEnforceReasonForEditingObservations, " +
                "showWarningForMissingRequiredMeasurements, allowCreateDimension, version, cropId, unitSystemId, " +
                "description, squareMetersPerPlot FROM Trial WHERE id = ?", listOf(trialId), 22
        ).single()
        return Trial(row[0]).apply {
            name = row[1]; code = row[2]; state = row[3]; plotDesign = row[4]
            requiredLocationAccuracy = row[5]?.toInt() ?: 0; warnLocationAccuracy = bool(row[6]); canEdit = bool(row[7])
            enableBidirSync = bool(row[8]); disablePicturesFromGallery = bool(row[9]); customPlotNumbers = bool(row[10])
            scheduledPlantingDate = day(row[11]); startingCorner = row[12]; walkOrder = row[13]
            shouldEnforceReasonForEditingObservations = bool(row[14])
            shouldShowWarningWhenRequiredMeasurementsNotEntered = bool(row[15]); manualAllowCreateDimension = bool(row[16])
            version = row[17]; crop = row[18]?.let { Dimension(it) }; unitSystem = UnitSystem().apply { id = row[19] }
            description = row[20]; squareMetersPerPlot = row[21]?.toDouble()
        }
    }

    /**
     * The trial's datasets by order, each with its dimension metas (their metas, limits and dimensions, and the
     * master dataset's meta for the same dimension), its measurements (type, choices, unit, validation, pictures)
     * and its trait limits: what DatasetDao.byTrial, DimensionMetaDao.queryByDatasetDimensionMeta and
     * BrameTorDao.fetchMeasurementMetas load from OrmLite. The first dataset with a plot meta is the master.
     */
    @JvmStatic
    fun datasets(trial: Trial): List<Dataset> {
        val datasets = query(
            "SELECT id, name, code, `order`, imageResolutionHeight, imageResolutionWidth, shouldSkipDimensionSelection, " +
                "shouldForceSiteSelection, canAddFact FROM Dataset WHERE trialId = ? ORDER BY `order`, id",
            listOf(trial.id), 9
        ).map { row ->
            Dataset(row[0]).apply {
                name = row[1]; code = row[2]; order = row[3]!!.toInt(); imageResolutionHeight = row[4]!!.toInt()
                imageResolutionWidth = row[5]!!.toInt(); skipDimensionSelection = bool(row[6])
                forceSiteSelection = bool(row[7]); canAddFact = bool(row[8]); this.trial = trial
            }
        }
        val metas = HashMap<String, DimensionMeta>()
        val units = units(null)
        for (dataset in datasets) {
            dataset.cachedDatasetDimensionMetas = dimensionMetas(dataset, metas)
            dataset.cachedMeasurementMetas = measurementMetas(dataset, units)
            dataset.cachedTraitLimits = traitLimits(dataset)
        }
        master(datasets)?.let { master ->
            val byMeta = master.datasetDimensionMetas().associateBy { it.dimensionMeta.id }
            for (ddm in datasets.flatMap { it.datasetDimensionMetas() }) ddm.master = byMeta[ddm.dimensionMeta.id]
        }
        return datasets
    }

    private fun Dataset.datasetDimensionMetas(): List<DatasetDimensionMeta> = cachedDatasetDimensionMetas

    /** DatasetDao.getMaster: the first dataset (by order, id) with a plot dimension meta. */
    @JvmStatic
    fun master(datasets: List<Dataset>): Dataset? = datasets.firstOrNull { ds -> ds.datasetDimensionMetas().any { it.useForPlot } }

    private fun dimensionMetas(dataset: Dataset, metas: MutableMap<String, DimensionMeta>): List<DatasetDimensionMeta> {
        val ddms = query(
            "SELECT ddm.id, ddm.`order`, ddm.internalOrder, ddm.visibility, ddm.isRequired, ddm.shouldBeUsedForPlot, " +
                "ddm.shouldAllowCreation, dm.id, dm.name, dm.slug, dm.isDate FROM DatasetDimensionMeta ddm " +
                "JOIN DimensionMeta dm ON dm.id = ddm.dimensionMetaId WHERE ddm.datasetId = ? ORDER BY ddm.`order`",
            listOf(dataset.id), 11
        ).map { row ->
            DatasetDimensionMeta(row[0]).apply {
                order = row[1]!!.toInt(); internalOrder = row[2]!!.toInt(); visibility = row[3]; required = bool(row[4])
                useForPlot = bool(row[5]); allowCreate = bool(row[6]); this.dataset = dataset; trial = dataset.trial
                dimensionMeta = metas.getOrPut(row[7]!!) {
                    DimensionMeta().apply { id = row[7]; name = row[8]; slug = row[9]; isDate = bool(row[10]) }
                }
            }
        }
        for (ddm in ddms) {
            val limits = query(
                "SELECT l.id, l.nameOverride, l.isOptional, d.id, d.name, d.anonymizedCode, d.state, d.createdTimestamp " +
                    "FROM DatasetDimensionMetaLimit l JOIN Dimension d ON d.id = l.dimensionId " +
                    "WHERE l.datasetDimensionMetaId = ? ORDER BY d.name",
                listOf(ddm.id), 8
            )
            val dimensions = limits.map { row ->
                Dimension(row[3]).apply {
                    name = row[4]; anonymizedCode = row[5]; state = row[6]; createdTimestamp = instant(row[7])
                    dimensionMeta = ddm.dimensionMeta
                }
            }
            ddm.limitTo = limits.mapIndexed { i, row ->
                DDMLimitTo(row[0]).apply {
                    datasetDimensionMeta = ddm; dimension = dimensions[i]; nameOverride = row[1] ?: ""; optional = bool(row[2])
                }
            }
            ddm.setDimensions(dimensions)
            ddm.setOptionalDimensions(ddm.limitTo.filter { it.optional }.map { it.dimension.id }.toSet())
        }
        return ddms
    }

    private fun measurementMetas(dataset: Dataset, units: Map<String, Unit>): List<BrameTor> = query(
        "SELECT id, name, code, `order`, internalOrder, type, isRequired, numberMinValue, numberMaxValue, dateMinValue, " +
            "dateMaxValue, precisionDigits, precisionDecimals, helpText, shouldBeUsedForPlantingDate, " +
            "isLocationPrecisionCheckDisabled, shouldAutoFill, shouldAllowCreatingDimension, isDerived, " +
            "shouldBeCalculated, measurementTypeId, unitId, dimensionMetaId FROM BrameTor WHERE datasetId = ? " +
            "ORDER BY `order`",
        listOf(dataset.id), 23
    ).map { row ->
        BrameTor(row[0]).apply {
            name = row[1]; code = row[2]; order = row[3]!!.toInt(); internalOrder = row[4]!!.toInt(); type = row[5]
            validation = Validation().apply {
                required = bool(row[6]); number_min_value = row[7]?.toDouble(); number_max_value = row[8]?.toDouble()
                date_min_value = day(row[9]); date_max_value = day(row[10])
                if (row[11] != null || row[12] != null) precision = Validation.ValidationPrecision().apply {
                    digits = row[11]?.toInt(); decimals = row[12]?.toInt()
                }
            }
            helpText = row[13]; useForPlantingDate = bool(row[14]); disableGpsPrecisionCheck = bool(row[15])
            autoFill = bool(row[16]); allowCreateDimension = bool(row[17]); derived = bool(row[18])
            shouldBeCalculated = bool(row[19]); this.dataset = dataset; fileName = ""; filePublicURL = ""
            measurementType = row[20]?.let { measurementType(it) }
            unit = row[21]?.let { units[it] }
            dimensionMeta = row[22]?.let { dm ->
                query("SELECT name, slug, isDate FROM DimensionMeta WHERE id = ?", listOf(dm), 3).firstOrNull()
                    .let { m -> DimensionMeta(dm).apply { name = m?.get(0); slug = m?.get(1); isDate = bool(m?.get(2)) } }
            }
            val meta = dimensionMeta
            if (BrameTorType.isEntityType(type)) setDimensions(query(
                "SELECT d.id, d.name, d.anonymizedCode, d.state, d.createdTimestamp FROM BrameTorLimit l " +
                    "JOIN Dimension d ON d.id = l.dimensionId WHERE l.brameTorId = ? ORDER BY l.`order`, d.name", listOf(id), 5
            ).map { d ->
                Dimension(d[0]).apply {
                    name = d[1]; anonymizedCode = d[2]; state = d[3]; createdTimestamp = instant(d[4]); dimensionMeta = meta
                }
            })
            pictures = query(
                "SELECT id, description, fileName, fileUrl FROM BrameTorPicture WHERE brameTorId = ?", listOf(id), 4
            ).map { p -> BrameTorPicture().apply { id = p[0]; description = p[1]; fileName = p[2]; filePublicURL = p[3] } }
        }
    }

    private fun measurementType(id: String): MeasurementType = MeasurementType(id).apply {
        query("SELECT name, isRating FROM MeasurementType WHERE id = ?", listOf(id), 2).firstOrNull()?.let {
            name = it[0]; rating = bool(it[1])
        }
        val type = this
        setCachedMeasurementChoices(query(
            "SELECT id, name, value, fileName, fileUrl FROM MeasurementChoice WHERE measurementTypeId = ? AND isDeleted = 0 " +
                "ORDER BY value", listOf(id), 5
        ).map { c ->
            MeasurementChoice().apply {
                this.id = c[0]; name = c[1]; value = c[2]?.toDouble(); fileName = c[3]; filePublicURL = c[4]; measurementType = type
            }
        })
    }

    /** Dataset.fetchTraitLimits (the core's TraitLimitHandler query): measurement id to (dimension id, internal order). */
    private fun traitLimits(dataset: Dataset): Map<String, List<android.util.Pair<String, Int>>> = query(
        "SELECT DISTINCT l.brameTorId, l.dimensionId, ddm.internalOrder FROM TrialLimit l " +
            "JOIN Dimension d ON d.id = l.dimensionId JOIN BrameTor mm ON mm.id = l.brameTorId " +
            "JOIN DatasetDimensionMeta ddm ON ddm.dimensionMetaId = d.dimensionMetaId AND ddm.datasetId = ? " +
            "WHERE mm.datasetId = ?", listOf(dataset.id, dataset.id), 3
    ).groupBy({ it[0]!! }, { android.util.Pair(it[1], it[2]!!.toInt()) })

    /** The units by id (all of them, or those of the given ids). */
    @JvmStatic
    fun units(ids: Collection<String>?): Map<String, Unit> {
        val where = if (ids == null) "" else " WHERE id IN (" + ids.joinToString(",") { "?" } + ")"
        return query(
            "SELECT id, name, description, unitCategory, conversionFactor, conversionOffset, isDeleted, unitSystemId FROM Unit$where",
            ids?.toList() ?: emptyList(), 8
        ).associate { row ->
            row[0]!! to Unit().apply {
                id = row[0]; name = row[1]; description = row[2]; unitCategory = row[3]; conversionFactor = row[4]!!.toDouble()
                conversionOffset = row[5]!!.toDouble(); deleted = bool(row[6]); unitSystem = UnitSystem().apply { id = row[7] }
            }
        }
    }

    @JvmStatic
    fun dimensionName(dimensionId: String): String? =
        query("SELECT name FROM Dimension WHERE id = ?", listOf(dimensionId), 1).firstOrNull()?.get(0)

    /**
     * TrialDetailProvider.getScheduledVisits: the trial's scheduled visits (by order, id) that have an observation.
     * Staff permissions (TrialPermissionHandler) are not applied yet.
     */
    @JvmStatic
    fun scheduledVisits(trial: Trial): List<ScheduledVisit> = query(
        "SELECT id, name, code, `order`, daysAfterPlanting, daysOffset, minVisitsCount, maxVisitsCount, " +
            "shouldShowDatePopup, baseDateId FROM ScheduledVisit sv WHERE trialId = ? AND EXISTS " +
            "(SELECT 1 FROM ScheduledVisitObservation o WHERE o.scheduledVisitId = sv.id) ORDER BY `order`, id",
        listOf(trial.id), 10
    ).map { row ->
        ScheduledVisit(row[0]).apply {
            name = row[1]; code = row[2]; order = row[3]!!.toInt(); daysAfterPlanting = row[4]?.toInt()
            daysOffset = row[5]?.toInt(); nMinVisits = row[6]!!.toInt(); nMaxVisits = row[7]?.toInt()
            shouldShowDatePopup = bool(row[8]); baseDate = row[9]?.let { BrameTor(it) }; this.trial = trial
        }
    }

    /** The scheduled visit's stored visits (not deleted; only visitId when given), oldest first. */
    @JvmStatic
    fun visits(scheduledVisit: ScheduledVisit, visitId: String?): List<Visit> = query(
        "SELECT id, date, timestamp, createdTimestamp, state, isCompleted, historyId, siteId FROM Visit " +
            "WHERE scheduledVisitId = ? AND isDeleted = 0" + (if (visitId != null) " AND id = ?" else "") +
            " ORDER BY createdTimestamp, id",
        listOfNotNull(scheduledVisit.id, visitId), 8
    ).map { row ->
        Visit(row[0]).apply {
            date = day(row[1]); timestamp = instant(row[2]); createdTimestamp = instant(row[3]); state = row[4]
            markedCompleted = bool(row[5]); historyId = row[6]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            site = row[7]?.let { Dimension(it) }; this.scheduledVisit = scheduledVisit
        }
    }

    // Writes: the form's fact store (MeasurementRepository: the fact, its fact log and change reason, the visit).

    private val measurements: MeasurementRepository get() = KoinJavaComponent.get(MeasurementRepository::class.java)
    private val slots = (0 until Fact.N_MEASUREMENT_META)
    private val dims = (0 until 64)
    private val factColumns = ("id, timestamp, createdTimestamp, latitude, longitude, altitude, horizontalAccuracy, " +
        "verticalAccuracy, locationValidUntil, state, isDeleted, isInvalid, isOptional, historyId, referenceDimensionId, " +
        "visitId, treatmentId, datasetId, ") + dims.joinToString(", ") { "dim_$it" } + ", " +
        slots.joinToString(", ") { "mes_$it, mes_unit_$it, mes_file_url_$it, mes_uploaded_$it" } + ", updatedAttributes"

    /** The stored fact (deleted ones too) as the grid's OrmLite model, or null. */
    @JvmStatic
    fun fact(id: String, dataset: Dataset): Fact? =
        query("SELECT $factColumns FROM Fact WHERE id = ?", listOf(id), 19 + dims.count() + 4 * slots.count())
            .firstOrNull()?.let { row ->
                Fact(UUID.fromString(row[0])).apply {
                    timestamp = instant(row[1]); createdTimestamp = instant(row[2])
                    if (row[3] != null && row[4] != null) location = GeoJSONPoint.fromParts(row[3]!!.toDouble(),
                        row[4]!!.toDouble(), row[5]?.toDouble(), row[6]?.toDouble(), row[7]?.toDouble(), instant(row[8]))
                    state = row[9]; deleted = bool(row[10]); invalid = bool(row[11]); optional = bool(row[12])
                    historyId = row[13]?.let { UUID.fromString(it) }; referenceDimId = row[14]
                    visit = row[15]?.let { Visit(it) }; treatment = row[16]?.let { Treatment(it) }; this.dataset = dataset
                    dims.forEach { i -> DynamicValuesHelper.dynamicSet("dim_$i", this, row[18 + i]) }
                    slots.forEach { i ->
                        val at = 18 + dims.count() + 4 * i
                        DynamicValuesHelper.dynamicSet("mes_$i", this, row[at])
                        DynamicValuesHelper.dynamicSet("mes_unit_$i", this, row[at + 1])
                        DynamicValuesHelper.dynamicSet("mes_file_url_$i", this, row[at + 2])
                        // No flag stored reads as OrmLite's default (uploaded).
                        row[at + 3]?.let { Fact::class.java.getField("mes_uploaded_$i").setBoolean(this, bool(it)) }
                    }
                    updatedAttributes = row.last()?.takeIf { it.isNotEmpty() }
                        ?.let { JSONUtils.mapper.writeValueAsString(it.split(",")) }
                    // Location and shape values as OrmLite's text (GeoJSON, longitude first) for the grid's models; a
                    // dataset given by id only (factForSourceValue's) has no metas fetched, and nothing to convert.
                    for (mm in dataset.cachedMeasurementMetas.orEmpty()) {
                        val text = DynamicValuesHelper.dynamicGet("mes_${mm.internalOrder}", this) ?: continue
                        val type = MeasurementType2.fromValue(mm.type)
                        if (type == MeasurementType2.LOCATION || type == MeasurementType2.GEO) {
                            DynamicValuesHelper.dynamicSet("mes_${mm.internalOrder}", this, ormLiteShape(type, text))
                        }
                    }
                }
            }

    /** The shared store's location/shape text (latitude first) as OrmLite's GeoJSON (GeoJSONShape, longitude first). */
    private fun ormLiteShape(type: MeasurementType2, text: String): String = runCatching {
        when (val value = FactMeasurementValue.create(type, text, true, null)) {
            is FactMeasurementValue.LocationValueModel -> GeoJSONShape(value.location).apply {
                geometry.horizontalAccuracies = listOfNotNull(value.horizontalAccuracy, value.verticalAccuracy)
            }.toString()
            is FactMeasurementValue.GeoValueModel -> GeoJSONShape(value.points).apply {
                geometry.horizontalAccuracies = listOfNotNull(value.horizontalAccuracy, value.verticalAccuracy)
            }.toString()
            else -> text
        }
    }.getOrDefault(text)

    /**
     * A value as OrmLite's fact holds it (DynamicValuesHelper's text) as the shared store's value: locations and
     * shapes as its point/polygon features (latitude first), a picture as its JSON item (a bare file name wrapped),
     * multi-pictures through MultiPicture; the upload flag (mes_uploaded) goes with file values.
     */
    private fun sharedValue(type: String, text: String, uploaded: Boolean, unitId: Int?, fileUrl: String?): FactMeasurementValue {
        val sharedType = MeasurementType2.fromValue(type) ?: MeasurementType2.TEXT
        val value = when (sharedType) {
            MeasurementType2.LOCATION, MeasurementType2.GEO -> GeoJSONShape.parse(text)?.let { shape ->
                val points = shape.coords().map { LocationMeasurementValue(it.latitude, it.longitude, null) }
                val accuracies = shape.geometry.horizontalAccuracies.orEmpty()
                if (sharedType == MeasurementType2.LOCATION) points.firstOrNull()?.let {
                    FactMeasurementValue.LocationValueModel(it, accuracies.getOrNull(0), accuracies.getOrNull(1))
                } else FactMeasurementValue.GeoValueModel(points, accuracies.getOrNull(0), accuracies.getOrNull(1), shape.area())
            }
            MeasurementType2.PICTURE -> if (text.trimStart().startsWith("{")) null else
                FactMeasurementValue.PictureValueModel(SinglePictureMeasurementValueItem(text, fileUrl), uploaded)
            MeasurementType2.MULTI_PICTURES -> (MultiPicture(text).asFactMeasurementValue()
                as FactMeasurementValue.MultiPictureValueModel).copy(isUploaded = uploaded)
            else -> null
        }
        return value ?: FactMeasurementValue.create(sharedType, text, uploaded, unitId)
    }

    /** The grid's OrmLite fact as the shared store's model: dimensions and values by their metas' internal order. */
    private fun factModel(fact: Fact): FactModel {
        val dataset = fact.dataset
        val point = fact.location
        return FactModel(
            fact.id.toString(),
            kotlinx.datetime.Instant.fromEpochMilliseconds((fact.timestamp ?: Date()).time),
            kotlinx.datetime.Instant.fromEpochMilliseconds((fact.createdTimestamp ?: Date()).time),
            point?.coordinates?.getOrNull(1), point?.coordinates?.getOrNull(0), point?.coordinates?.getOrNull(2),
            point?.horizontal_accuracy, point?.vertical_accuracy,
            point?.valid_at?.let { kotlinx.datetime.Instant.fromEpochMilliseconds(it.time) },
            fact.updatedAttributesList(), SyncState.fromApiValue(fact.state ?: "") ?: SyncState.COMMITTED, fact.deleted, fact.invalid,
            fact.optional, (fact.historyId ?: UUID.randomUUID()).toString(),
            dataset.cachedDatasetDimensionMetas.mapNotNull { ddm ->
                DynamicValuesHelper.dynamicGet("dim_${ddm.internalOrder}", fact)
                    ?.let { EntryDimensionModel(ddm.internalOrder, ddm.dimensionMeta.id.toInt(), it) }
            },
            dataset.cachedMeasurementMetas.map { mm ->
                val i = mm.internalOrder
                val value = DynamicValuesHelper.dynamicGet("mes_$i", fact)
                val url = DynamicValuesHelper.dynamicGet("mes_file_url_$i", fact)
                FactMeasurementModel(
                    url, mm.id.toInt(), i,
                    value?.let {
                        sharedValue(mm.type, it, Fact::class.java.getField("mes_uploaded_$i").getBoolean(fact),
                            DynamicValuesHelper.dynamicGet("mes_unit_$i", fact)?.toIntOrNull(), url)
                    },
                )
            },
            fact.referenceDimId, fact.visit?.id, fact.treatment?.id, dataset.id.toInt(),
        )
    }

    @JvmStatic
    fun hasFact(id: String): Boolean =
        query("SELECT id FROM Fact WHERE id = ? AND isDeleted = 0", listOf(id), 1).isNotEmpty()

    /** Stores a new fact with the overview visit it is entered at (stored too when it is not yet). */
    @JvmStatic
    fun createFact(fact: Fact, visit: OverviewVisit?) = kotlinx.coroutines.runBlocking {
        val model = factModel(fact)
        if (visit == null) measurements.load(model, null) else {
            val now = kotlinx.datetime.Clock.System.now()
            measurements.save(model, VisitModel(visit.id, visit.visitDate?.let {
                kotlinx.datetime.LocalDate.parse(java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(it))
            }, now, now, SyncState.COMMITTED, false, false, UUID.randomUUID().toString(),
                visit.scheduledVisitId.toInt(), visit.siteId), null)
        }
    }

    /**
     * AbstractModelWithDimensions.markOptionalFact on the model: the fact is optional when one of its dimensions is
     * an optional limit of a required, non-plot dimension meta of its dataset.
     */
    @JvmStatic
    fun markOptionalFact(fact: Fact) {
        val optionalDims = fact.dataset.cachedDatasetDimensionMetas.filter { !it.useForPlot && it.required }
            .flatMap { ddm -> ddm.limitTo.filter { it.optional }.map { it.dimension.id } }.toSet()
        fact.optional = dims.any { DynamicValuesHelper.dynamicGet("dim_$it", fact) in optionalDims }
    }

    /** Stores the changed fact with its fact log, and the change reason for the measurement when one is given. */
    @JvmStatic
    fun saveFact(fact: Fact, brameTorId: String, reason: String?) = kotlinx.coroutines.runBlocking {
        measurements.load(factModel(fact), reason?.let {
            ChangeReasonLogData(it, fact.dataset.trial.id.toInt(), brameTorId.toInt())
        })
    }

    // Deletes and visit ops: the shared store's delete path (FactDeleteHandler, the extras' store) and its visits
    // (SyncGateway), each change logged.

    private val changes: ChangeSink get() = KoinJavaComponent.get(ChangeSink::class.java)
    private val extras: QueueDao get() = KoinJavaComponent.get(QueueDao::class.java)
    private val gateway: SyncGateway get() = KoinJavaComponent.get(SyncGateway::class.java)
    private fun now() = kotlinx.datetime.Clock.System.now()
    private fun localDate(date: Date) =
        kotlinx.datetime.LocalDate.parse(java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(date))

    /** The visit's facts that are not deleted. */
    @JvmStatic
    fun countFacts(visitId: String): Int =
        query("SELECT COUNT(*) FROM Fact WHERE visitId = ? AND isDeleted = 0", listOf(visitId), 1).single()[0]!!.toInt()

    private fun factModels(factIds: Collection<String>, datasets: List<Dataset>): List<FactModel> {
        val byId = datasets.associateBy { it.id }
        return factIds.mapNotNull { id ->
            query("SELECT datasetId FROM Fact WHERE id = ?", listOf(id), 1).firstOrNull()?.get(0)
                ?.let { byId[it] }?.let { fact(id, it) }?.let { factModel(it) }
        }
    }

    /** Deletes the facts (each of one of the given datasets) and the extras attached to them, each logged. */
    @JvmStatic
    fun deleteFacts(factIds: Collection<String>, datasets: List<Dataset>) =
        changes.onChanged(factModels(factIds, datasets), extras.listQueueByIds(factIds))

    /** The stored visit, or null. */
    private fun visitModel(id: String): VisitModel? = query(
        "SELECT id, date, timestamp, createdTimestamp, state, isDeleted, isCompleted, historyId, scheduledVisitId, siteId " +
            "FROM Visit WHERE id = ?", listOf(id), 10
    ).firstOrNull()?.let { r ->
        VisitModel(r[0]!!, r[1]?.let { kotlinx.datetime.LocalDate.parse(it.take(10)) }, kotlinx.datetime.Instant.parse(r[2]!!),
            kotlinx.datetime.Instant.parse(r[3]!!), SyncState.fromApiValue(r[4]!!) ?: SyncState.COMMITTED, bool(r[5]),
            bool(r[6]), r[7]!!, r[8]!!.toInt(), r[9])
    }

    /** VisitDao.ensureExists: a new visit of the overview visit's scheduled visit and site under the id. */
    private fun newVisit(model: OverviewVisit, id: String): VisitModel = now().let {
        VisitModel(id, null, it, it, SyncState.DRAFT, false, false, UUID.randomUUID().toString(),
            model.scheduledVisitId.toInt(), model.siteId)
    }

    /** Stores the visit under the id unless it is stored. */
    @JvmStatic
    fun ensureVisit(model: OverviewVisit, id: String) = gateway.saveVisitIfAbsent(newVisit(model, id))

    /** Deletes the visit (logged) with its facts and extras. */
    @JvmStatic
    fun deleteVisit(visitId: String) = kotlinx.coroutines.runBlocking {
        val factIds = query("SELECT id FROM Fact WHERE visitId = ?", listOf(visitId), 1).map { it[0]!! }
        val extraIds = query("SELECT id FROM Extra WHERE visitId = ?", listOf(visitId), 1).map { it[0]!! }
        val trialId = query(
            "SELECT sv.trialId FROM Visit v JOIN ScheduledVisit sv ON sv.id = v.scheduledVisitId WHERE v.id = ?",
            listOf(visitId), 1
        ).firstOrNull()?.get(0)
        val facts = trialId?.let { factModels(factIds, datasets(trial(it))) }.orEmpty()
        gateway.deleteVisit(visitId)
        changes.onChanged(facts, extras.listQueueByKeys(extraIds))
    }

    /** Marks the visit (stored first when it is not) completed or not, with a new history id, committed. */
    @JvmStatic
    fun markVisitCompleted(model: OverviewVisit, completed: Boolean) = kotlinx.coroutines.runBlocking {
        ensureVisit(model, model.id)
        val visit = visitModel(model.id)!!
        gateway.saveVisit(visit.copy(timestamp = now(), historyId = UUID.randomUUID().toString(), state = SyncState.COMMITTED), completed)
    }

    /** VisitDao.updateDate: the visit (stored first when it is not) gets the date, committed with its log. */
    @JvmStatic
    fun updateVisitDate(model: OverviewVisit, date: Date) = kotlinx.coroutines.runBlocking {
        ensureVisit(model, model.id)
        gateway.commitVisit(visitModel(model.id)!!, localDate(date))
    }

    // The overview's remaining reads on the shared store: the area unit, a visit's scheduled visit,
    // the pending-upload check, trait actions and their source fact, and the named-column rows of derived traits.

    private var squareMeters: Unit? = null

    /** UnitDao.getSquareMeters: the area unit with factor 1.0, cached once found. */
    @JvmStatic
    fun squareMeters(): Unit? {
        if (squareMeters == null) {
            squareMeters = query("SELECT id FROM Unit WHERE unitCategory = ? AND conversionFactor = 1.0", listOf("area"), 1)
                .firstOrNull()?.let { units(listOf(it[0]!!))[it[0]] }
        }
        return squareMeters
    }

    /**
     * The scheduled visits a query under OrmLite's names selects as `scheduledVisit.*` (TrialPermissionHandler), in
     * the shared table's column order, each with its trial (by id).
     */
    @JvmStatic
    fun scheduledVisitRows(ormLiteSql: String, args: List<String?>): List<ScheduledVisit> = rows(ormLiteSql, args, 11).map { row ->
        ScheduledVisit(row[0]).apply {
            name = row[1]; code = row[2]; order = row[3]!!.toInt(); daysAfterPlanting = row[4]?.toInt()
            daysOffset = row[5]?.toInt(); nMinVisits = row[6]!!.toInt(); nMaxVisits = row[7]?.toInt()
            shouldShowDatePopup = bool(row[8]); baseDate = row[9]?.let { BrameTor(it) }; trial = Trial(row[10])
        }
    }

    /** The scheduled visit id of a stored visit, or null. */
    @JvmStatic
    fun scheduledVisitIdOfVisit(visitId: String): String? =
        query("SELECT scheduledVisitId FROM Visit WHERE id = ?", listOf(visitId), 1).firstOrNull()?.get(0)

    /** SyncRequest.needSync on the shared store: the app's pending-upload check (PendingUploadChecker). */
    @JvmStatic
    fun needsUpload(): Boolean {
        var pending = false
        KoinJavaComponent.get<app.events.callbacks.EventListener>(app.events.callbacks.EventListener::class.java)
            .onEvent { pending = it }
        return pending
    }

    /**
     * TraitActionDao.fetchByTrialId on the shared store (MetricsDao, the v2 sync's trait actions) as the grid's
     * models; the Gen-A overview knows set_value and play_sound actions, the others (canopy) are the form's.
     */
    @JvmStatic
    fun traitActions(trialId: String): List<com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction> =
        KoinJavaComponent.get<app.inappmessaging.storage.MetricsDao>(app.inappmessaging.storage.MetricsDao::class.java)
            .listMetricsById(trialId.toInt()).mapNotNull { action ->
                action as app.trait.action.TraitActionModel
                val properties = when (action) {
                    is app.trait.action.SetValueTraitActionModel ->
                        com.belvania.fieldtrials.backend.db.models.traitAction.SetValueProperties() to action.targetValue
                    is app.trait.action.PlaySoundTraitActionModel ->
                        com.belvania.fieldtrials.backend.db.models.traitAction.PlaySoundProperties(action.soundName) to
                            action.targetValue
                    else -> null
                } ?: return@mapNotNull null
                com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction().apply {
                    id = action.id.toString(); type = action.type.value; trial = Trial(trialId)
                    trigger = com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionTrigger.values()
                        .first { it.name.equals(action.trigger, ignoreCase = true) }
                    sourceBrameTor = BrameTor(action.sourceBrameTorId.toString())
                    targetBrameTor = BrameTor(action.targetBrameTorId.toString())
                    targetMeasurementValue = properties.second; additionalProperties = properties.first
                }
            }

    /** The first fact of the visit whose value of the measurement is the given one (TraitActionHandler). */
    @JvmStatic
    fun factForSourceValue(sourceValue: String, brameTorId: String, visitId: String): Fact? {
        val internalOrder = query("SELECT internalOrder FROM BrameTor WHERE id = ?", listOf(brameTorId), 1)
            .single()[0]!!.toInt()
        val row = query("SELECT id, datasetId FROM Fact WHERE mes_$internalOrder = ? AND visitId = ? LIMIT 1",
            listOf(sourceValue, visitId), 2).firstOrNull() ?: return null
        return fact(row[0]!!, Dataset(row[1]))
    }

    /**
     * A derived trait's calculation query (the core's, under the shared names) run on the shared store: its column
     * names and its rows as text. The driver's cursor has no names, so the query is read through a view.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun namedRows(sql: String): Pair<List<String>, List<Array<String>>> = synchronized(this) {
        driver.execute(null, "DROP VIEW IF EXISTS derived_trait_result", 0)
        driver.execute(null, "CREATE VIEW derived_trait_result AS $sql", 0)
        try {
            val names = query("SELECT name FROM pragma_table_info('derived_trait_result') ORDER BY cid", emptyList(), 1)
                .map { it[0]!! }
            // Cells may be NULL, as in OrmLite's raw results that the callers were written for.
            names to (query("SELECT * FROM derived_trait_result", emptyList(), names.size) as List<Array<String>>)
        } finally {
            driver.execute(null, "DROP VIEW IF EXISTS derived_trait_result", 0)
        }
    }
}
