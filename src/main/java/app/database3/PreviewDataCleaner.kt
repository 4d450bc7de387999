package app.database3

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.logs.LogSqliteDriver
import app.convert.AnalysisActionConverter
import app.convert.CommaListConverter
import app.convert.FormatTypeConverter
import app.convert.JsonPayloadConverter
import app.convert.JsonSerializedConverter
import app.convert.KindEnumConverter
import app.convert.ModeEnumConverter
import app.cash.sqldelight.adapter.primitive.IntColumnAdapter
import app.convert.ParsedTextConverter
import app.convert.ParsedValueConverter
import app.convert.StateEnumConverter
import app.models.DimensionModel
import app.models.MeasurementChoiceModel
import app.models.BrameTorModel
import app.models.MeasurementType2
import app.models.SyncState
import app.trial3.AppDatabase
import app.trial3.AppVersionStatusAdapter
import app.trial3.ChangeReasonLog
import app.trial3.CountryAdapter
import app.trial3.CustomerAdapter
import app.trial3.DatasetAdapter
import app.trial3.DatasetDimensionMeta
import app.trial3.DatasetDimensionMetaLimit
import app.trial3.DerivedTraitUnit
import app.trial3.Dimension
import app.trial3.DimensionMeta
import app.trial3.Extra
import app.trial3.ExtraLogAdapter
import app.trial3.Fact
import app.trial3.FactLog
import app.trial3.FactLogMeasurementAdapter
import app.trial3.Feedback
import app.trial3.MeasurementAnalysisJobAdapter
import app.trial3.MeasurementChoiceAdapter
import app.trial3.BrameTor
import app.trial3.BrameTorLimitAdapter
import app.trial3.BrameTorPicture
import app.trial3.MeasurementTypeAdapter
import app.trial3.MeasurementUnit
import app.trial3.Partner
import app.trial3.PartnerContactAdapter
import app.trial3.Plot
import app.trial3.PlotGroup
import app.trial3.Protocol
import app.trial3.ProtocolStepAdapter
import app.trial3.ScheduledVisit
import app.trial3.ScheduledVisitObservationAdapter
import app.trial3.Site
import app.trial3.SiteContactAdapter
import app.trial3.StaffPermission
import app.trial3.TenantAdapter
import app.trial3.TraitAction
import app.trial3.Treatment
import app.trial3.TreatmentFactorAdapter
import app.trial3.Trial
import app.trial3.TrialDocumentAdapter
import app.trial3.TrialLimitAdapter
import app.trial3.TrialSite
import app.trial3.TrialStaffAdapter
import app.trial3.TrialUnitAdapter
import app.trial3.UnitSystem
import app.trial3.UserAdapter
import app.trial3.Visit
import app.trial3.VisitLog
import app.trial3.VisitMeasurement
import app.trial3.Weather
import app.trial3.WeatherLog

import co.touchlab.kermit.Logger

import kotlinx.datetime.Clock

/**
 * Stateless singleton: createDatabase is the only public entry point, and every helper takes the
 * driver as a parameter instead of keeping it in a field.
 */
object PreviewDataCleaner {
    /**
     * Returns the AppDatabase built over the (possibly logging) driver, but only after all repair
     * passes have finished, so they run again on every call and must tolerate data they have
     * already repaired.
     */
    fun createDatabase(driver: SqlDriver, isLogging: Boolean): AppDatabase {
        // Pragmas run on the raw driver; failures are ignored.
        listOf(
            "PRAGMA journal_mode = WAL",
            "PRAGMA synchronous = NORMAL",
        ).forEach { pragma ->
            try {
                driver.executeQuery(null, pragma, { _ -> QueryResult.Unit }, 0)
            } catch (_: Throwable) {
            }
        }
        // Only AppDatabase gets the wrapped driver; the repair passes below receive the unwrapped
        // driver, so their statements are never passed to logQuery.
        val loggingDriver = if (isLogging) {
            LogSqliteDriver(driver, ::logQuery)
        } else {
            driver
        }
        // Adapter arguments are positional, so their order and count must match the generated
        // AppDatabase constructor, and each adapter takes one column adapter per custom-typed
        // column in declaration order. IntColumnAdapter maps the INTEGER column's Long to a Kotlin
        // Int; the other converters are obtained through their getConverter() factories.
        val database = AppDatabase(
            loggingDriver,
            AppVersionStatusAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            ChangeReasonLog2.ChangeReasonLogAdapter(
                IntColumnAdapter,
            ),
            CountryAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            CustomerAdapter(
                IntColumnAdapter,
            ),
            DatasetAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
                CommaListConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            DatasetDimensionMeta2.DatasetDimensionMetaAdapter(
                ParsedTextConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            DatasetDimensionMetaLimit2.DatasetDimensionMetaLimitAdapters(
                IntColumnAdapter,
            ),
            DerivedTraitUnit.Adapters(
                IntColumnAdapter,
            ),
            Dimension.Adapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            DimensionMeta.Adapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            Extra.Adapter(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            ExtraLogAdapter(
                FormatTypeConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            Fact.Adapter(
                IntColumnAdapter,
            ),
            FactLog2.FactLogAdapter(
                ParsedTextConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                IntColumnAdapter,
            ),
            FactLogMeasurementAdapter(
                CommaListConverter.getConverter(),
                IntColumnAdapter,
            ),
            Feedback2.FeedbackAdapters(
                IntColumnAdapter,
            ),
            MeasurementAnalysisJobAdapter(
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                StateEnumConverter.getConverter(),
                ParsedTextConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            MeasurementChoiceAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            BrameTor2.BrameTorAdapters(
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                StateEnumConverter.getConverter(),
                ParsedTextConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            BrameTorLimitAdapter(
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                StateEnumConverter.getConverter(),
                ParsedTextConverter.getConverter(),
                IntColumnAdapter,
            ),
            BrameTorPicture2.Adapters(
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                StateEnumConverter.getConverter(),
                ParsedTextConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            MeasurementTypeAdapter(
                AnalysisActionConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            MeasurementUnit.MeasurementUnitAdapters(
                ParsedTextConverter.getConverter(),
                ParsedValueConverter.getConverter(),
            ),
            Partner2.PartnerAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                AnalysisActionConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
                JsonPayloadConverter.getConverter(),
                KindEnumConverter.getConverter(),
                JsonSerializedConverter.getConverter(),
                ParsedValueConverter.getConverter(),
            ),
            PartnerContactAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            Plot.Adapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                AnalysisActionConverter.getConverter(),
                ModeEnumConverter.getConverter(),
                ModeEnumConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            PlotGroup.Adapter(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            Protocol.Adapter(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            ProtocolStepAdapter(
                IntColumnAdapter,
            ),
            ScheduledVisit.ScheduledVisitAdapter(
                IntColumnAdapter,
            ),
            ScheduledVisitObservationAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                ParsedTextConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            Site.Adapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            SiteContactAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            StaffPermission2.StaffPermissionAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            TenantAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            TraitAction2.TraitActionAdapters(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            Treatment.Adapter(
                IntColumnAdapter,
                ModeEnumConverter.getConverter(),
            ),
            TreatmentFactorAdapter(
                IntColumnAdapter,
            ),
            Trial.TrialAdapter(
                IntColumnAdapter,
                JsonSerializedConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            TrialDocumentAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            TrialLimitAdapter(
                IntColumnAdapter,
            ),
            TrialSite.Adapter(
                IntColumnAdapter,
                IntColumnAdapter,
                IntColumnAdapter,
                ModeEnumConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            TrialStaffAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            TrialUnitAdapter(
                IntColumnAdapter,
            ),
            UnitSystem.IdAdapter(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            UserAdapter(
                IntColumnAdapter,
                ModeEnumConverter.getConverter(),
            ),
            Visit.VisitAdapters(
                IntColumnAdapter,
            ),
            VisitLog.VisitLogAdapters(
                IntColumnAdapter,
                IntColumnAdapter,
            ),
            VisitMeasurement.Adapter(
                IntColumnAdapter,
            ),
            Weather.Adapter(
                ModeEnumConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                ParsedTextConverter.getConverter(),
                IntColumnAdapter,
            ),
            WeatherLog.Adapter(
                ModeEnumConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                ParsedValueConverter.getConverter(),
                ParsedTextConverter.getConverter(),
                IntColumnAdapter,
                IntColumnAdapter,
            ),
        )
        // The passes run one after another on the same raw driver, each on the rows left by the
        // previous one, and each catches its own errors, so a later pass still runs when an
        // earlier one failed part way.
        remapDimensions(driver)
        remapMeasurementChoices(driver)
        clearNoValueMarkers(driver)
        // Preview cleanup comes last, so it also removes rows that the earlier passes have just
        // rewritten inside preview datasets.
        cleanPreviewData(driver)
        return database
    }

    /**
     * Receives each statement text from LogSqliteDriver and logs it at info level under a fixed
     * tag; the message is given as a lambda.
     */
    private fun logQuery(log: String) {
        Logger.i(tag = "DatabaseQuery") { log }
    }

    /**
     * Replaces stored choice values with measurementChoice ids, first in the mes_ columns of fact
     * rows and then in factLogMeasurement rows. Nothing runs when no brameTor row has a
     * measurementTypeId.
     */
    private fun remapMeasurementChoices(driver: SqlDriver) {
        val measurementMetas = loadMeasurementMetasWithType(driver)
        if (measurementMetas.isEmpty()) return
        // Several metas may share a type; each copy gets its own placeholder in loadChoices, and
        // duplicates in an IN list do not change its result.
        val typeIds = measurementMetas.mapNotNull { it.type }
        val choices = loadChoices(typeIds, driver)
        // The fact columns are remapped one meta at a time with bound values; the log rows are
        // then remapped for all metas at once by a single SQL statement.
        updateFactMeasurements(measurementMetas, choices, driver)
        updateChoiceValues(driver)
    }

    /**
     * Merges unsynced dimensions that share a name under the same dimension meta, then points
     * measurement limits and stored values at the surviving id.
     */
    private fun remapDimensions(driver: SqlDriver) {
        val measurementMetas = loadDimensionMetas(driver)
        if (measurementMetas.isEmpty()) return
        val metaIds = measurementMetas.mapNotNull { it.dimensionMetaId }
        val dimensions = loadDimensions(driver, metaIds)
        // With no unsynced dimensions there is nothing to merge, and no limit rows are inserted
        // either.
        if (dimensions.isEmpty()) return
        remapDimensionIds(measurementMetas, dimensions, driver)
    }

    /**
     * Rewrites each log value that equals a choice value of its brameTor's measurement type to
     * that choice's id, in one statement across all rows. The WHERE EXISTS copy of the subquery
     * keeps rows without a matching choice unchanged; without it the SET subquery would return
     * NULL and wipe their values. A failure is swallowed, leaving every row as it was.
     */
    private fun updateChoiceValues(driver: SqlDriver) {
        val sql = """
            UPDATE factLogMeasurement
            SET value = (
             SELECT measurementChoice.id
             FROM brameTor
             JOIN measurementChoice ON 
             measurementChoice.measurementTypeId = brameTor.measurementTypeId
             AND factLogMeasurement.value = measurementChoice.value
             WHERE brameTor.id = factLogMeasurement.brameTorId
            )
            WHERE EXISTS (
             SELECT 1
             FROM brameTor
             JOIN measurementChoice ON 
             measurementChoice.measurementTypeId = brameTor.measurementTypeId
             AND factLogMeasurement.value = measurementChoice.value
             WHERE brameTor.id = factLogMeasurement.brameTorId
            )
        """.trimIndent()
        try {
            driver.execute(null, sql, 0)
        } catch (_: Throwable) {
        }
    }

    /**
     * For each meta, turns the choice values stored in its mes_<internalOrder> column into choice
     * ids, only in unsynced facts of that meta's dataset. Example: type 7 with choices (id 11,
     * value 1.0) and (id 12, value 2.0) yields two WHEN pairs, two IN placeholders and one dataset
     * placeholder, seven parameters in all; a cell holding 2.0 becomes 12.
     */
    private fun updateFactMeasurements(
        measurementMetas: List<BrameTorModel>,
        choices: List<MeasurementChoiceModel>,
        driver: SqlDriver,
    ) {
        // A meta whose type has no loaded choices gets an empty list here, which produces a CASE
        // with no WHEN branch and an empty IN list.
        val choicesByType = choices.groupBy { it.measurementTypeId }
        measurementMetas.forEach { brameTor ->
            val column = "mes_${brameTor.internalOrder}"
            val typeChoices = choicesByType[brameTor.type].orEmpty()
            // Each WHEN pair maps one choice value to its id; the ELSE keeps the column as it is,
            // though the IN filter below already limits updates to matching cells.
            val whenClauses = typeChoices.joinToString(" ") { "WHEN ? THEN ?" }
            val values = typeChoices.joinToString(",") { "?" }
            // The state filter skips facts already synced, and rows whose state is NULL are
            // skipped as well, because the comparison is then not true.
            val sql = """
                UPDATE fact
                SET $column = 
                    CASE $column
                    $whenClauses
                    ELSE $column
                    END
                WHERE 
                fact.state != '${SyncState.SYNCED.apiValue}'
                AND $column IN ($values)
                AND fact.datasetId = ?
            """.trimIndent()
            try {
                // Parameter layout for n choices: indices 0 to 2n−1 hold the WHEN value/id pairs,
                // 2n to 3n−1 the IN values and 3n the dataset id, hence 3n + 1.
                driver.execute(null, sql, typeChoices.size * 3 + 1) {
                    // Pair i takes indices 2i and 2i+1, so with two choices the pairs sit at 0–1
                    // and 2–3.
                    typeChoices.forEachIndexed { index, choice ->
                        bindDouble(index * 2, choice.value)
                        bindLong((index * 2) + 1, choice.id.toLong())
                    }
                    // IN placeholders follow all the pairs, so with two choices they are bound at
                    // indices 4 and 5.
                    typeChoices.forEachIndexed { index, choice ->
                        bindDouble(index + typeChoices.size * 2, choice.value)
                    }
                    // The dataset id fills the last placeholder; with two choices that is index 6.
                    bindLong(typeChoices.size * 3, brameTor.datasetId.toLong())
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Keeps the first dimension of each (meta id, name) group as the canonical one and deletes the
     * rest. Example: ("a", "Row", 3), ("b", "Row", 3), ("c", "Col", 3) give canonical ids "a" and
     * "c" and the duplicate list {3: ["b"]}, so "b" is deleted and values "b" in meta 3's columns
     * become "a".
     */
    private fun remapDimensionIds(
        measurementMetas: List<BrameTorModel>,
        dimensions: List<DimensionModel>,
        driver: SqlDriver,
    ) {
        // The key pairs the meta id with the exact name, so names that differ only in case or
        // spacing are kept apart.
        val grouped = dimensions.groupBy { it.dimensionMetaId to it.name }
        // Insertion-ordered maps make the later loops visit metas and groups in the order the rows
        // came from the query.
        val duplicatesByMetaId = LinkedHashMap<Int, MutableList<String>>()
        val canonicalIds = LinkedHashMap<Pair<Int, String>, String>()
        // The query has no ORDER BY, so which row of a group counts as first, and survives,
        // follows the order SQLite returns the rows in.
        grouped.forEach { (key, values) ->
            canonicalIds[key] = values.first().id
            values.drop(1).forEach { duplicate ->
                duplicatesByMetaId.getOrPut(duplicate.dimensionMetaId) { mutableListOf() }
                    .add(duplicate.id)
            }
        }
        val duplicateIds = duplicatesByMetaId.values.flatten()
        // All duplicates are deleted in one statement before any value is rewritten; the rewrite
        // matches on the id strings stored in fact and log columns, not on dimension rows.
        deleteDimensions(duplicateIds, driver)
        // For every surviving dimension, every meta pointing at its dimension meta gets a limit
        // row for it, even when the group had no duplicates.
        canonicalIds.forEach { (key, canonicalId) ->
            val metaId = key.first
            val metas = measurementMetas.filter { it.dimensionMetaId == metaId }
            val duplicates = duplicatesByMetaId[metaId].orEmpty()
            metas.forEach { meta ->
                insertMeasurementLimit(meta.id, canonicalId, driver)
            }
            // Skips the value rewrite only; the limit rows above are inserted whether or not
            // duplicates exist.
            if (duplicates.isEmpty()) return@forEach
            metas.forEach { meta ->
                updateMeasurementValues(meta, canonicalId, duplicates, driver)
            }
        }
    }

    /**
     * Removes the empty-value marker: log rows holding it are deleted in any state, while fact
     * cells holding it are set to NULL only in facts that are not synced.
     */
    private fun clearNoValueMarkers(driver: SqlDriver) {
        val sql = """
            DELETE FROM factLogMeasurement
            WHERE "value" = '${NO_VALUE_MARKER}'
        """.trimIndent()
        try {
            driver.execute(null, sql, 0)
        } catch (_: Throwable) {
        }
        // Tries columns mes_0 to mes_79 one by one; a statement that fails, for example on a
        // column the table lacks, is swallowed and the loop goes on with the next index.
        repeat(80) { index ->
            val column = "mes_$index"
            val update = """
                UPDATE fact
                SET $column = null
                WHERE state != '${SyncState.SYNCED.apiValue}'
                AND $column = '${NO_VALUE_MARKER}'
            """.trimIndent()
            try {
                driver.execute(null, update, 0)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Loads id, datasetId, internalOrder and measurementTypeId of every brameTor row that has a
     * measurement type. The four columns are passed to the constructor by position; the other
     * arguments are fixed values, and the callers here only read id, datasetId, internalOrder and
     * type.
     */
    private fun loadMeasurementMetasWithType(driver: SqlDriver): List<BrameTorModel> {
        return try {
            driver.executeQuery<List<BrameTorModel>>(
                identifier = null,
                sql = """
                    SELECT 
                     id,
                     datasetId,
                     internalOrder,
                     measurementTypeId
                    FROM brameTor 
                    WHERE measurementTypeId IS NOT NULL
                """.trimIndent(),
                mapper = { cursor ->
                    QueryResult.Value(
                        buildList {
                            // cursor.next() yields a QueryResult, so .value gives the boolean that
                            // says whether a row was read.
                            while (cursor.next().value) {
                                // Column 0 is the id, column 2 the internal order, column 1 the
                                // dataset id and column 3 the measurement type id; a NULL in any
                                // of them makes the !! throw and the whole list is lost to the
                                // catch below.
                                add(
                                    BrameTorModel(
                                        cursor.getLong(0)!!.toInt(),
                                        "",
                                        "",
                                        0,
                                        cursor.getLong(2)!!.toInt(),
                                        MeasurementType2.ENTITY,
                                        false,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        false,
                                        false,
                                        false,
                                        true,
                                        false,
                                        false,
                                        null,
                                        null,
                                        cursor.getLong(1)!!.toInt(),
                                        null,
                                        cursor.getLong(3)!!.toInt(),
                                        null,
                                        null,
                                        emptyList(),
                                        emptyList(),
                                    ),
                                )
                            }
                        },
                    )
                },
                parameters = 0,
                binders = null,
            ).value
        } catch (_: Throwable) {
            // Any failure, including a missing table or column, gives an empty list, and
            // remapMeasurementChoices then returns without changes.
            emptyList()
        }
    }

    /**
     * Same load as loadMeasurementMetasWithType, except that the fourth column is dimensionMetaId
     * and it goes into a later constructor slot, while the measurement type slot is left null.
     */
    private fun loadDimensionMetas(driver: SqlDriver): List<BrameTorModel> {
        return try {
            driver.executeQuery<List<BrameTorModel>>(
                identifier = null,
                sql = """
                    SELECT 
                     id,
                     datasetId,
                     internalOrder,
                     dimensionMetaId
                    FROM brameTor 
                    WHERE dimensionMetaId IS NOT NULL
                """.trimIndent(),
                mapper = { cursor ->
                    QueryResult.Value(
                        buildList {
                            while (cursor.next().value) {
                                // Here column 3 fills the dimension meta slot read by
                                // remapDimensions, so a brameTor with both a type and a dimension
                                // meta is loaded by both loaders with different fields set.
                                add(
                                    BrameTorModel(
                                        cursor.getLong(0)!!.toInt(),
                                        "",
                                        "",
                                        0,
                                        cursor.getLong(2)!!.toInt(),
                                        MeasurementType2.ENTITY,
                                        false,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        false,
                                        false,
                                        false,
                                        true,
                                        false,
                                        false,
                                        null,
                                        null,
                                        cursor.getLong(1)!!.toInt(),
                                        null,
                                        null,
                                        null,
                                        cursor.getLong(3)!!.toInt(),
                                        emptyList(),
                                        emptyList(),
                                    ),
                                )
                            }
                        },
                    )
                },
                parameters = 0,
                binders = null,
            ).value
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Ids of every dataset whose trial has state 'preview'; a failure gives an empty list, and
     * preview cleanup is then skipped.
     */
    private fun loadPreviewDatasetIds(driver: SqlDriver): List<Int> {
        return try {
            driver.executeQuery<List<Int>>(
                identifier = null,
                sql = """
                    SELECT dataset.id FROM dataset
                    JOIN trial ON trial.id = dataset.trialId
                    WHERE trial.state = 'preview'
                """.trimIndent(),
                mapper = { cursor ->
                    QueryResult.Value(
                        buildList {
                            while (cursor.next().value) {
                                add(cursor.getLong(0)!!.toInt())
                            }
                        },
                    )
                },
                parameters = 0,
            ).value
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Ids of scheduled visits whose trial is in 'preview' state, matched through
     * scheduledVisit.trialId; a failure gives an empty list.
     */
    private fun loadPreviewVisitIds(driver: SqlDriver): List<Int> {
        return try {
            driver.executeQuery<List<Int>>(
                identifier = null,
                sql = """
                    SELECT scheduledVisit.id FROM scheduledVisit
                    JOIN trial ON trial.id = scheduledVisit.trialId
                    WHERE trial.state = 'preview'
                """.trimIndent(),
                mapper = { cursor ->
                    QueryResult.Value(
                        buildList {
                            while (cursor.next().value) {
                                add(cursor.getLong(0)!!.toInt())
                            }
                        },
                    )
                },
                parameters = 0,
            ).value
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Loads the choices of the given measurement types with one placeholder per type id. The value
     * column is read with getLong and widened to Double, and the fixed arguments fill fields the
     * remap does not read.
     */
    private fun loadChoices(
        typeIds: Collection<Int>,
        driver: SqlDriver,
    ): List<MeasurementChoiceModel> {
        val sql = """
            SELECT 
            id,
            value,
            measurementTypeId
            FROM measurementChoice
            WHERE measurementTypeId IN (${typeIds.joinToString(",") { "?" }})
        """.trimIndent()
        return try {
            driver.executeQuery<List<MeasurementChoiceModel>>(
                identifier = null,
                sql = sql,
                mapper = { cursor ->
                    QueryResult.Value(
                        buildList {
                            while (cursor.next().value) {
                                add(
                                    MeasurementChoiceModel(
                                        cursor.getLong(0)!!.toInt(),
                                        "",
                                        cursor.getLong(1)!!.toDouble(),
                                        null,
                                        null,
                                        false,
                                        cursor.getLong(2)!!.toInt(),
                                    ),
                                )
                            }
                        },
                    )
                },
                parameters = typeIds.size,
                binders = { typeIds.forEachIndexed { index, value -> bindLong(index, value.toLong()) } },
            ).value
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Loads only dimensions that are not synced, so synced dimensions are never merged or deleted.
     * The SQL has one placeholder per meta id.
     */
    private fun loadDimensions(
        driver: SqlDriver,
        metaIds: List<Int>,
    ): List<DimensionModel> {
        val sql = """
            SELECT 
             id,
             name,
             dimensionMetaId
            FROM dimension WHERE 
            state != '${SyncState.SYNCED.apiValue}' AND 
            dimensionMetaId IN (${metaIds.joinToString(", ") { "?" }})
        """.trimIndent()
        return try {
            driver.executeQuery<List<DimensionModel>>(
                identifier = null,
                sql = sql,
                mapper = { cursor ->
                    QueryResult.Value(
                        buildList {
                            while (cursor.next().value) {
                                // Id and name are read as strings, and a NULL in either throws
                                // through the !!; the empty string, DRAFT state and the current
                                // time are fixed constructor values the merge does not read.
                                add(
                                    DimensionModel(
                                        cursor.getString(0)!!,
                                        cursor.getString(1)!!,
                                        "",
                                        SyncState.DRAFT,
                                        Clock.System.now(),
                                        cursor.getLong(2)!!.toInt(),
                                        emptyList(),
                                    ),
                                )
                            }
                        },
                    )
                },
                parameters = metaIds.size,
                binders = { metaIds.forEachIndexed { index, value -> bindLong(index, value.toLong()) } },
            ).value
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Deletes unsynced visit, fact, fact log and extra rows of preview trials. When no preview
     * dataset exists it returns before touching visits, even if preview visits exist.
     */
    private fun cleanPreviewData(driver: SqlDriver) {
        val datasetIds = loadPreviewDatasetIds(driver)
        if (datasetIds.isEmpty()) return
        val visitIds = loadPreviewVisitIds(driver)
        if (visitIds.isNotEmpty()) {
            deleteVisitRows(visitIds, driver)
        }
        // Fact logs go first, then facts, then extras and their logs, each step filtered by the
        // same preview dataset ids and skipping synced rows.
        deleteFactLogRows(datasetIds, driver)
        deleteFacts(datasetIds, driver)
        deleteExtras(datasetIds, driver)
    }

    /**
     * Deletes unsynced visit and visitLog rows of the given scheduled visits. Both statements
     * share one filter, so each binds the same ids at indices 0 to n−1, and each runs in its own
     * try so one failing does not stop the other.
     */
    private fun deleteVisitRows(
        visitIds: List<Int>,
        driver: SqlDriver,
    ) {
        val visitFilter = """
            WHERE scheduledVisitId IN (${visitIds.joinToString(",") { "?" }})
            AND state != '${SyncState.SYNCED.apiValue}'
        """.trimIndent()
        val visitCleanup = """
            DELETE FROM visit $visitFilter
        """.trimIndent()
        val visitLogCleanup = """
            DELETE FROM visitLog $visitFilter
        """.trimIndent()
        try {
            driver.execute(null, visitCleanup, visitIds.size) {
                visitIds.forEachIndexed { index, id ->
                    bindLong(index, id.toLong())
                }
            }
        } catch (_: Throwable) {
        }
        try {
            driver.execute(null, visitLogCleanup, visitIds.size) {
                visitIds.forEachIndexed { index, id ->
                    bindLong(index, id.toLong())
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Deletes unsynced fact logs of the given datasets together with their measurement rows.
     */
    private fun deleteFactLogRows(
        datasetIds: List<Int>,
        driver: SqlDriver,
    ) {
        val datasetFilter = """
            WHERE datasetId IN (${datasetIds.joinToString(",") { "?" }})
            AND state != '${SyncState.SYNCED.apiValue}'
        """.trimIndent()
        // Measurement rows must go before their logs: the subquery finds them through factLog ids,
        // which would no longer exist once the logs were deleted. The state filter applies to the
        // parent log, so a child row is deleted whatever its own state.
        val factLogMeasurementCleanup = """
            DELETE FROM factLogMeasurement 
            WHERE factLogId IN (
            SELECT id FROM factLog $datasetFilter
            )
        """.trimIndent()
        val factLogCleanup = """
            DELETE FROM factLog $datasetFilter
        """.trimIndent()
        try {
            driver.execute(null, factLogMeasurementCleanup, datasetIds.size) {
                datasetIds.forEachIndexed { index, id ->
                    bindLong(index, id.toLong())
                }
            }
        } catch (_: Throwable) {
        }
        try {
            driver.execute(null, factLogCleanup, datasetIds.size) {
                datasetIds.forEachIndexed { index, id ->
                    bindLong(index, id.toLong())
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Deletes unsynced fact rows of the given datasets; synced facts and facts whose state is NULL
     * are left in place.
     */
    private fun deleteFacts(
        datasetIds: List<Int>,
        driver: SqlDriver,
    ) {
        val factCleanup = """
            DELETE FROM fact 
            WHERE datasetId IN (${datasetIds.joinToString(",") { "?" }})
            AND state != '${SyncState.SYNCED.apiValue}'
        """.trimIndent()
        try {
            driver.execute(null, factCleanup, datasetIds.size) {
                datasetIds.forEachIndexed { index, id ->
                    bindLong(index, id.toLong())
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Deletes unsynced extraLog and extra rows of the given datasets with one shared filter and
     * identical bindings; each table filters on its own datasetId and state columns.
     */
    private fun deleteExtras(
        datasetIds: List<Int>,
        driver: SqlDriver,
    ) {
        val extraEdit = """
            WHERE datasetId IN (${datasetIds.joinToString(",") { "?" }})
            AND state != '${SyncState.SYNCED.apiValue}'
        """.trimIndent()
        val extraLogCleanup = """
            DELETE FROM extraLog $extraEdit     
        """.trimIndent()
        val extraCleanup = """
            DELETE FROM extra $extraEdit
        """.trimIndent()
        try {
            driver.execute(null, extraLogCleanup, datasetIds.size) {
                datasetIds.forEachIndexed { index, id ->
                    bindLong(index, id.toLong())
                }
            }
        } catch (_: Throwable) {
        }
        try {
            driver.execute(null, extraCleanup, datasetIds.size) {
                datasetIds.forEachIndexed { index, id ->
                    bindLong(index, id.toLong())
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Deletes dimension rows by string id with no state check; the ids come from loadDimensions,
     * which loads only unsynced rows.
     */
    private fun deleteDimensions(
        ids: Collection<String>,
        driver: SqlDriver,
    ) {
        val sql = """
            DELETE FROM dimension 
            WHERE id IN (${ids.joinToString(",") { "?" }})
        """.trimIndent()
        try {
            driver.execute(null, sql, ids.size) {
                ids.forEachIndexed { index, id ->
                    bindString(index, id)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Replaces duplicate dimension ids with the canonical id in this meta's mes_<internalOrder>
     * column of unsynced facts, and then in its log rows. Example: internalOrder 4, new id "a",
     * old values ["b", "d"]: the fact update binds "a", "b", "d" at 0–2, and the log update binds
     * "a", the meta id, "b", "d" at 0–3.
     */
    private fun updateMeasurementValues(
        brameTor: BrameTorModel,
        newDimensionId: String,
        oldValues: List<String>,
        driver: SqlDriver,
    ) {
        val column = "mes_${brameTor.internalOrder}"
        // The fact update has no dataset filter, so it touches this column in unsynced facts of
        // every dataset.
        val factUpdate = """
            UPDATE fact
            SET $column = ?
            WHERE 
            state != '${SyncState.SYNCED.apiValue}'
            AND $column IN (${oldValues.joinToString(",") { "?" }})
        """.trimIndent()
        // Log rows are limited to this meta by brameTorId and are rewritten whatever their
        // state.
        val factLogUpdate = """
            UPDATE factLogMeasurement
            SET value = ?
            WHERE 
            brameTorId = ?
            AND value IN (${oldValues.joinToString(",") { "?" }})
        """.trimIndent()
        // Both updates share one try: if the fact update throws, the log update is skipped too.
        try {
            driver.execute(null, factUpdate, oldValues.size + 1) {
                bindString(0, newDimensionId)
                oldValues.forEachIndexed { index, value -> bindString(index + 1, value) }
            }
            // The old values follow the new id and the meta id.
            driver.execute(null, factLogUpdate, oldValues.size + 2) {
                bindString(0, newDimensionId)
                bindLong(1, brameTor.id.toLong())
                oldValues.forEachIndexed { index, value -> bindString(index + 2, value) }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Adds a brameTorLimit row linking the meta to the dimension with a fixed order of 100, unless
     * such a link already exists, so repeated runs add no copies.
     */
    private fun insertMeasurementLimit(
        brameTorId: Int,
        dimensionId: String,
        driver: SqlDriver,
    ) {
        // INSERT ... SELECT with WHERE NOT EXISTS inserts at most one row per call; order is
        // back-quoted because it is an SQL keyword.
        val sql = """
            INSERT INTO brameTorLimit
            (`order`, brameTorId, dimensionId)
            SELECT 100, ?, ? WHERE NOT EXISTS (
            SELECT 1 FROM brameTorLimit
            WHERE 
            brameTorId = ? AND
            dimensionId = ?
            )
        """.trimIndent()
        try {
            // Both ids appear twice, once as inserted values and once in the existence check,
            // hence four parameters bound in that order.
            driver.execute(null, sql, 4) {
                bindLong(0, brameTorId.toLong())
                bindString(1, dimensionId)
                bindLong(2, brameTorId.toLong())
                bindString(3, dimensionId)
            }
        } catch (_: Throwable) {
        }
    }

    // Placeholder value stored where a measurement was left empty.
    private const val NO_VALUE_MARKER = "__no_value_set__"
}
