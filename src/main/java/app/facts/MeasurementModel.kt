/*
 * Stores and reads measurement metas together with two kinds of limits, using three query objects:
 * dimension limits that pair a dimensionId with an order, and trial limits that are plain strings.
 * Writes go through replaceAll, which inserts a meta and then both kinds of limits under its id.
 * Reads rebuild BrameTorModel instances from rows, and some attach limits gathered from separate
 * queries. Trial-scoped cleanup in acceptAll and deleteByTrialIds, and the full wipe in clear,
 * touch all three tables. Several methods split id collections into chunks of 500 before querying
 * and merge the rows before grouping.
 */
package app.facts

import app.chart.TrialMeasurementDataModel
import app.core.BooleanUtils
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.SelectableBrameTorOptions
import app.inappmessaging.storage.SelectableBrameTorWithOptionsModel
import app.models.BrameTorLimitModel
import app.models.BrameTorModel
import app.trial3.BrameTorLimitQueries
import app.trial3.BrameTorQueries
import app.trial3.TrialLimitQueries
import grouping.GroupEntry

/**
 * Each instance wraps three query objects, for metas, dimension limits and trial limits, and keeps
 * no state of its own between calls.
 */
class MeasurementModel(
    private val brameTorQueries: BrameTorQueries,
    private val brameTorLimitQueries: BrameTorLimitQueries,
    private val trialLimitQueries: TrialLimitQueries,
    ) : GroupDao {

    /**
     * The meta query can return several rows with the same fieldId, each carrying at most one
     * dimension and one secondary dimension; the fold keeps one model per fieldId while the two
     * maps collect limits from every row. Results come out in the order each fieldId first
     * appeared.
     */
    override fun getAll(): List<BrameTorModel> {
        // Keyed by fieldId; the insertion-ordered set keeps first-seen order when it is turned
        // into a list below.
        val dimensions = mutableMapOf<Int, MutableSet<BrameTorLimitModel>>()
        // Secondary dimension ids per fieldId; because these are strings in a set, a value
        // repeated on several rows is kept once.
        val limits = mutableMapOf<Int, MutableSet<String>>()
        val measurements = brameTorQueries.getMeasurementMetasWithLimits().executeAsList()
            .fold(mutableMapOf<Int, BrameTorModel>()) { acc, measurement ->
                if (acc[measurement.fieldId] == null) {
                    // Only the first row for a fieldId fills the scalar fields, and later rows
                    // with differing values are ignored. Derived-trait fields are set to null and
                    // both limit lists start empty, to be filled after the fold.
                    acc[measurement.fieldId] = BrameTorModel(
                        id = measurement.fieldId,
                        name = measurement.name,
                        code = measurement.code,
                        order = measurement.order,
                        internalOrder = measurement.internalOrder,
                        type = measurement.type,
                        isRequired = measurement.isRequired,
                        numberMinValue = measurement.numberMinValue,
                        numberMaxValue = measurement.numberMaxValue,
                        dateMinValue = measurement.dateMinValue,
                        dateMaxValue = measurement.dateMaxValue,
                        precisionDigits = measurement.precisionDigits,
                        precisionDecimals = measurement.precisionDecimals,
                        helpText = measurement.helpText,
                        shouldBeUsedForPlantingDate = measurement.shouldBeUsedForPlantingDate,
                        isLocationPrecisionCheckDisabled = measurement.isLocationPrecisionCheckDisabled,
                        shouldAutoFill = measurement.shouldAutoFill,
                        shouldAllowCreatingDimension = measurement.shouldAllowCreatingDimension,
                        isDerived = measurement.isDerived,
                        shouldBeCalculated = measurement.shouldBeCalculated,
                        derivedTraitFormula = null,
                        derivedTraitUnit = null,
                        datasetId = measurement.datasetId,
                        unitId = measurement.unitId,
                        measurementTypeId = measurement.measurementTypeId,
                        datasetDimensionMetaId = measurement.datasetDimensionMetaId,
                        dimensionMetaId = measurement.dimensionMetaId,
                        dimensionsToSelect = emptyList(),
                        trialLimits = emptyList()
                    )
                }
                if(measurement.dimensionId != null){
                    // A row with a dimensionId must also have an orderIndex, since the !! throws
                    // NullPointerException otherwise.
                    dimensions.getOrPut( measurement.fieldId) { mutableSetOf() }.add(
                        BrameTorLimitModel(
                            brameTorId = measurement.fieldId,
                            dimensionId = measurement.dimensionId,
                            order = measurement.orderIndex!!
                        )
                    )
                }
                if(measurement.secondaryDimensionId != null){
                    limits.getOrPut( measurement.fieldId) { mutableSetOf() }.add(
                        measurement.secondaryDimensionId
                    )
                }
                return@fold acc
            }
        // Worked case: rows for fieldId 5 with dimension a and secondary x, then dimension b and
        // secondary x, give one model whose dimensionsToSelect has two entries and whose
        // trialLimits is [x]. Ids with no limit rows get empty lists.
        return measurements.mapValues {
            it.value.copy(
            dimensionsToSelect = dimensions[it.key]?.toList() ?: emptyList(),
            trialLimits = limits[it.key]?.toList() ?: emptyList(),
            )
        }.values.toList()
    }

    /**
     * Adds rows without deleting anything first. Every item is cast to BrameTorModel before the
     * first insert, but the limit casts happen per meta, so a wrong element in dimensionsToSelect
     * or trialLimits fails after that meta and the earlier ones were already inserted.
     */
    override fun replaceAll(items: List<*>) {
        items.map { it as BrameTorModel }.forEach { metaModel ->
            brameTorQueries.insertBrameTor(
                id = metaModel.id,
                name = metaModel.name,
                code = metaModel.code,
                `order` = metaModel.order,
                internalOrder = metaModel.internalOrder,
                type = metaModel.type,
                isRequired = metaModel.isRequired,
                numberMinValue = metaModel.numberMinValue,
                numberMaxValue = metaModel.numberMaxValue,
                dateMinValue = metaModel.dateMinValue,
                dateMaxValue = metaModel.dateMaxValue,
                precisionDigits = metaModel.precisionDigits,
                precisionDecimals = metaModel.precisionDecimals,
                helpText = metaModel.helpText,
                shouldBeUsedForPlantingDate = metaModel.shouldBeUsedForPlantingDate,
                isLocationPrecisionCheckDisabled = metaModel.isLocationPrecisionCheckDisabled,
                shouldAutoFill = metaModel.shouldAutoFill,
                shouldAllowCreatingDimension = metaModel.shouldAllowCreatingDimension,
                isDerived = metaModel.isDerived,
                shouldBeCalculated = metaModel.shouldBeCalculated,
                datasetId = metaModel.datasetId,
                measurementTypeId = metaModel.measurementTypeId,
                unitId = metaModel.unitId,
                dimensionMetaId = metaModel.dimensionMetaId,
                datasetDimensionMetaId = metaModel.datasetDimensionMetaId
            )
            // Each dimension limit keeps its own order and dimensionId but takes brameTorId from
            // the parent meta, not from the limit.
            metaModel.dimensionsToSelect.map { it as BrameTorLimitModel }.forEach { limit ->
                brameTorLimitQueries.insertBrameTorLimit(
                    order = limit.order,
                    brameTorId = metaModel.id,
                    dimensionId = limit.dimensionId
                )
            }
            // trialLimits elements must be Strings; each one becomes a row linking this meta id to
            // that value.
            metaModel.trialLimits.forEach { limitTrialId ->
                trialLimitQueries.insertTrialLimit(
                    metaId = metaModel.id,
                    trialId = limitTrialId as String
                )
            }
        }
    }

    /**
     * Metas are fetched in chunks of 500 dataset ids and grouped by datasetId, so 1200 ids make
     * three queries whose rows are merged before grouping. Unlike queryGroupsByIds, no limits are
     * loaded, so both limit lists stay empty.
     */
    override fun queryGroupMap(ids: Collection<*>): Map<Int, List<BrameTorModel>> {
        val datasetIds = ids.map { it as Int }
        val measurements = datasetIds.chunked(500).flatMap { chunk ->
            brameTorQueries.getDatasetMeasurementMetas(chunk).executeAsList()
        }

        // Datasets with no metas have no key in the result.
        return measurements
            .groupBy { it.datasetId }
            .mapValues { (_, value) ->
                value.map { measurement ->
                    BrameTorModel(
                        id = measurement.id,
                        name = measurement.name,
                        code = measurement.code,
                        order = measurement.order,
                        internalOrder = measurement.internalOrder,
                        type = measurement.type,
                        isRequired = measurement.isRequired,
                        numberMinValue = measurement.numberMinValue,
                        numberMaxValue = measurement.numberMaxValue,
                        dateMinValue = measurement.dateMinValue,
                        dateMaxValue = measurement.dateMaxValue,
                        precisionDigits = measurement.precisionDigits,
                        precisionDecimals = measurement.precisionDecimals,
                        helpText = measurement.helpText,
                        shouldBeUsedForPlantingDate = measurement.shouldBeUsedForPlantingDate,
                        isLocationPrecisionCheckDisabled = measurement.isLocationPrecisionCheckDisabled,
                        shouldAutoFill = measurement.shouldAutoFill,
                        shouldAllowCreatingDimension = measurement.shouldAllowCreatingDimension,
                        isDerived = measurement.isDerived,
                        shouldBeCalculated = measurement.shouldBeCalculated,
                        derivedTraitFormula = null,
                        derivedTraitUnit = null,
                        measurementTypeId = measurement.measurementTypeId,
                        datasetId = measurement.datasetId,
                        unitId = measurement.unitId,
                        datasetDimensionMetaId = measurement.datasetDimensionMetaId,
                        dimensionMetaId = measurement.dimensionMetaId,
                        dimensionsToSelect = emptyList(),
                        trialLimits = emptyList()
                    )
                }
            }
    }

    /**
     * Builds the same models as queryGroupMap but then loads both kinds of limits, in three
     * chunked stages: metas by dataset, dimension limits by meta id, then trial limits by meta id.
     */
    override fun queryGroupsByIds(ids: Collection<*>): Map<Int, List<BrameTorModel>> {
        val datasetIds = ids.map { it as Int }
        val measurements = datasetIds.chunked(500).flatMap { chunk ->
            brameTorQueries.getDatasetMeasurementMetas(chunk).executeAsList()
        }.map {
            // associateBy keys the models by meta id, so if the same id came back twice, the later
            // row's model replaces the earlier one.
            BrameTorModel(
                id = it.id,
                name = it.name,
                code = it.code,
                order = it.order,
                internalOrder = it.internalOrder,
                type = it.type,
                isRequired = it.isRequired,
                numberMinValue = it.numberMinValue,
                numberMaxValue = it.numberMaxValue,
                dateMinValue = it.dateMinValue,
                dateMaxValue = it.dateMaxValue,
                precisionDigits = it.precisionDigits,
                precisionDecimals = it.precisionDecimals,
                helpText = it.helpText,
                shouldBeUsedForPlantingDate = it.shouldBeUsedForPlantingDate,
                isLocationPrecisionCheckDisabled = it.isLocationPrecisionCheckDisabled,
                shouldAutoFill = it.shouldAutoFill,
                shouldAllowCreatingDimension = it.shouldAllowCreatingDimension,
                isDerived = it.isDerived,
                shouldBeCalculated = it.shouldBeCalculated,
                derivedTraitFormula = null,
                derivedTraitUnit = null,
                measurementTypeId = it.measurementTypeId,
                datasetId = it.datasetId,
                unitId = it.unitId,
                datasetDimensionMetaId = it.datasetDimensionMetaId,
                dimensionMetaId = it.dimensionMetaId,
                dimensionsToSelect = emptyList(),
                trialLimits = emptyList()
            )
        }.associateBy { it.id }.toMutableMap()

        // The limit queries use the meta ids just loaded, not the dataset ids passed in, so they
        // must run after the first stage and they skip metas that were not found.
        val allLimits = measurements.keys.toList().chunked(500).flatMap { chunk ->
            brameTorLimitQueries.getByBrameTorIds(chunk).executeAsList()
        }.map {
            BrameTorLimitModel(brameTorId = it.brameTorId, dimensionId = it.dimensionId, order = it.order)
        }.groupBy { it.brameTorId }

        // Fetch trial limits
        val allTrialLimits = measurements.keys.toList().chunked(500).flatMap { chunk ->
            trialLimitQueries.getLimitsOfBrameTor(chunk).executeAsList()
        }.groupBy { it.brameTorId }
            .mapValues { (_, limits) -> limits.map { it.dimensionId } }

        // Each entry is overwritten in the same map with a copy carrying its limits, and only
        // those writes reach the result. Trial limits hold just the dimensionId of each row, in
        // row order.
        measurements.mapValues { (key, value) ->
            measurements[key] = value.copy(
                dimensionsToSelect = allLimits[value.id] ?: emptyList(),
                trialLimits = allTrialLimits[value.id] ?: emptyList()
            )
        }

        // Models are regrouped by datasetId in the order their ids were first inserted.
        return measurements.values.groupBy { it.datasetId }
    }

    /**
     * Results are keyed by each row's name column (the dimension id), and each value lists that
     * group's order values (the limited meta ids) in row order.
     */
    override fun queryGroupsByKeys(keys: List<*>): Map<String, List<Int>> {
        // Keys are cast to String and queried 500 at a time, and rows from all chunks are merged
        // before grouping; for example, 1200 keys make three queries and one map.
        return keys.map { it as String }
            .chunked(500)
            .flatMap { chunk ->
                brameTorLimitQueries.getByDimensionIds(chunk).executeAsList()
            }
            .groupBy { it.name }
            .mapValues { (_, limits) ->
                limits.map { it.order } // Extract order values
            }
    }

    /**
     * Choices are keyed by brameTorId in row order. Ids with no choices are absent from the
     * map rather than mapped to an empty list.
     */
    override fun queryGroupsByNames(names: List<*>): Map<Int, MutableList<SelectableBrameTorOptions>> {
        val choicesByBrameTorId = mutableMapOf<Int, MutableList<SelectableBrameTorOptions>>()
        // Despite the parameter name, each element must be an Int meta id; the ids go to the
        // choice query 500 at a time.
        names.map { it as Int }.chunked(500).flatMap { chunk ->
            brameTorQueries.getSelectableMeasurementChoices(chunk).executeAsList()
        }.forEach {
            // getOrPut creates the list the first time an id appears, so later rows for that id
            // append to it.
            val choices = choicesByBrameTorId.getOrPut(it.brameTorId) { mutableListOf() }
            choices.add(SelectableBrameTorOptions(
                id = it.choiceId,
                name = it.choiceName,
                value = it.choiceValue,
                fileName = it.choiceFileName
                ))
        }

        return choicesByBrameTorId
    }

    /**
     * Empties both limit tables and then the meta table, with no trial filter.
     */
    override fun clear() {
        brameTorLimitQueries.deleteAll()
        trialLimitQueries.deleteAll()
        brameTorQueries.deleteAllMeasurementMetas()
    }

    /**
     * Each chunk of at most 500 trial ids runs all three deletes in order before the next chunk
     * starts, so 1200 ids make three rounds and nine query calls.
     */
    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        // An empty collection is still passed to each query once
        if (trialIdsToKeep.isEmpty()) {
            brameTorLimitQueries.deleteByTrialIds(trialIdsToKeep)
            trialLimitQueries.deleteNotInTrials(trialIdsToKeep)
            brameTorQueries.deleteMeasurementMetasForTrial(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach { chunk ->
            brameTorLimitQueries.deleteByTrialIds(chunk)
            trialLimitQueries.deleteNotInTrials(chunk)
            brameTorQueries.deleteMeasurementMetasForTrial(chunk)
        }
    }

    /**
     * Passes the whole list to each query in a single call, with no chunking, and deletes limits
     * before metas as the other delete paths do.
     */
    override fun deleteByTrialIds(trialIds: List<Int>) {
        brameTorLimitQueries.deleteInTrials(trialIds)
        trialLimitQueries.deleteInTrials(trialIds)
        brameTorQueries.deleteMeasurementMetasInTrials(trialIds)
    }

    /**
     * Inserts a limit for one dimension in one trial; nothing is returned and no existing row is
     * removed here.
     */
    override fun updateGroup(trialId: Int, dimensionMetaId: Int, dimensionId: String) {
        // The query takes its arguments as dimension, trial, dimension meta, which differs from
        // this method's parameter order.
        brameTorLimitQueries.insertSelectForTrial(dimensionId, trialId, dimensionMetaId)
    }

    /**
     * Returns the order values the query yields for the trial, one entry per row, rather than a
     * count.
     */
    override fun countGroups(trialId: Int): List<Int> {
        return brameTorQueries.getNonDerivedMeasurementOrders(trialId)
            .executeAsList()
    }

    /**
     * Example: rows (7, 2, a), (7, 2, b) and (7, 3, c) give one GroupEntry for meta 7 that maps
     * dimension meta 2 to [a, b] and 3 to [c]. Entries follow the first appearance of each
     * brameTorId.
     */
    override fun listGroupMembers(trialId: Int): List<GroupEntry<Int, Int, String>> {

        val dimensionIdsByBrameTorId = mutableMapOf<Int, MutableMap<Int, MutableList<String>>>() // brameTorId → (dimensionMetaId → list of dimensionIds)

        trialLimitQueries.getDisabledDimensionInDataset(trialId).executeAsList().forEach { measurement ->
            dimensionIdsByBrameTorId
                .getOrPut(measurement.brameTorId) { mutableMapOf() } // Create main map if not present
                .getOrPut(measurement.dimensionMetaId) { mutableListOf() } // Create inner list if not present
                .add(measurement.dimensionId) // Add dimensionId to the list
        }

        return dimensionIdsByBrameTorId.map { GroupEntry(it.key, it.value) }
    }

    /**
     * Lists metas from the query for the trial that have no scheduled visit, so both visit fields
     * are set to null.
     */
    override fun listGroupsById(trialId: Int): List<TrialMeasurementDataModel> {
        return brameTorQueries.getMeasurementMetasForTrialWithoutScheduledVisit(trialId).executeAsList().map {
            TrialMeasurementDataModel(
                scheduledVisitId = null,
                scheduledVisitName = null,
                brameTorId = it.id,
                brameTorName = it.name,
                measurementType = it.type,
                datasetId = it.datasetId,
                unitId = it.unitId,
                unitCategory = it.unitCategory
            )
        }
    }

    /**
     * Has the same shape as listGroupsById, but the visit id and name come from each row, and the
     * meta id and name are read from differently named columns.
     */
    override fun listGroupsForId(trialId: Int): List<TrialMeasurementDataModel> {
        return brameTorQueries.getMeasurementMetasForTrialWithScheduledVisit(trialId).executeAsList().map {
            TrialMeasurementDataModel(
                scheduledVisitId = it.scheduledVisitId,
                scheduledVisitName = it.scheduledVisitName,
                brameTorId = it.brameTorId,
                brameTorName = it.brameTorName,
                measurementType = it.type,
                datasetId = it.datasetId,
                unitId = it.unitId,
                unitCategory = it.unitCategory
            )
        }
    }
    /**
     * A null items list means no filter: whether a list was given is passed as datasetId through
     * BooleanUtils.toLong, and a missing list is sent as empty. Rows may repeat a brameTorId with
     * one option per row, and they are folded into one model per brameTorId.
     */
    override fun listGroupsWith(
        trialId: Int,
        items: List<*>?
    ): List<SelectableBrameTorWithOptionsModel> {
        val measurementIds = items?.map { it as Int }
        val metasByBrameTorId = mutableMapOf<Int, SelectableBrameTorWithOptionsModel>()
        val options = mutableMapOf<Int, MutableList<SelectableBrameTorOptions>>()
        brameTorQueries.getChoiceMeasurementsWithOptions(
            trialId = trialId,
            datasetId = BooleanUtils.toLong(measurementIds != null),
            filteredVisitBrameTorIds = measurementIds ?: emptyList()
        ).executeAsList().forEach { param ->
            if(metasByBrameTorId[param.brameTorId] == null){
                // The first row for a brameTorId fixes its name and isRating; options start empty
                // and are attached after all rows are read.
                metasByBrameTorId[param.brameTorId] = SelectableBrameTorWithOptionsModel(
                    brameTorId = param.brameTorId,
                    name = param.brameTorName,
                    isRating = param.isRating,
                    options = emptyList<Any>()
                )
            }
            // Options collect in row order for each brameTorId.
            options.getOrPut(param.brameTorId) { mutableListOf() }.add(
                SelectableBrameTorOptions(
                    id = param.choiceId,
                    name = param.choiceName,
                    value = param.choiceValue,
                    fileName = param.choiceFileName,
                )
            )
        }
        // Metas keep the order in which their ids first appeared, and each one receives the
        // options gathered for it.
        return metasByBrameTorId.values.toList().map { select ->
            select.copy(
                options = options[select.brameTorId] ?: emptyList()
            )
        }
    }

}
