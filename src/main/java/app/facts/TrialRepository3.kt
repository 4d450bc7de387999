/*
 * Reads and writes trials in a local database through generated query objects, serving as the
 * ExperimentDao. Its untyped inputs are cast to Int ids or to TrialModel. Trials and their
 * customer dimension links live in two tables. replaceAll writes to both, clear and acceptAll
 * delete from both, and deleteByTrialIds touches only trials. The read methods build TrialModel,
 * SyncedTrial, sync tokens, id-name pairs and a detail model with documents, and none of them fill
 * customerDimensions. Id lists sent to list-taking queries are often split into chunks of 500, so
 * one statement binds at most 500 ids.
 */
package app.facts

import kotlinx.datetime.LocalDate
import app.chart.TrialDetailDataModel
import app.core.BooleanUtils.toLong
import app.inappmessaging.storage.ExperimentDao
import app.models.SyncBackTokenModel
import app.models.TrialDocumentModel
import app.models.TrialModel
import app.sync.SyncedTrial
import app.trial3.TrialCustomerDimensionQueries
import app.trial3.TrialQueries
import app.trial4.IdAndName
import app.trial4.IdValuePair

/**
 * queries works on the trial table and its joins, and customerDimensionQueries works on the
 * trial-to-dimension link table. Each method that removes trials in bulk calls the trial query
 * first, then the link query.
 */
class TrialRepository3(
        private val queries: TrialQueries,
        private val customerDimensionQueries: TrialCustomerDimensionQueries
) : ExperimentDao {

    /**
     * Builds a map from trial id to its scheduled planting date. Ids that match no row get no
     * entry at all. Ids whose date is null, or is text LocalDate cannot parse, map to null.
     */
    override fun queryExperimentMap(ids: List<*>): Map<Int, LocalDate?> {
        // If any element is not an Int, the cast throws ClassCastException before any query runs.
        val trialIds = ids.map { it as Int }
        // With an empty input the database is not queried, and the result is an empty map.
        return if (trialIds.isEmpty()) {
            emptyList()
        } else {
            // chunked(500) turns 1,200 ids into three queries of 500, 500 and 200 ids. The rows
            // are joined into one list before associate, so if the same id appears twice, the
            // later row wins.
            trialIds.chunked(500)
                    .flatMap { queries.getScheduledDates(it).executeAsList() }
        }.associate { (id, nullIf) ->
            // A value that cannot be parsed is stored as null
            id to nullIf?.let {
                // LocalDate.parse accepts ISO text. Any exception is caught, not only format
                // errors, and gives null.
                try {
                    LocalDate.parse(it)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * For each model, inserts the trial row and then one link row for each customer dimension.
     * Every item must be a TrialModel, and every dimension id must be a String.
     */
    override fun replaceAll(items: List<*>) {
        // map casts the whole list first, so one element of the wrong type fails the call before
        // any row is written.
        items.map { it as TrialModel }.forEach {
            queries.insertTrial(
                    id = it.id,
                    name = it.name,
                    description = it.description,
                    code = it.code,
                    plants = it.plants,
                    spaceBetweenRows = it.spaceBetweenRows,
                    spaceInsideRows = it.spaceInsideRows,
                    squareMetersPerPlot = it.squareMetersPerPlot,
                    rowsPerPlot = it.rowsPerPlot,
                    plotLength = it.plotLength,
                    plotWidth = it.plotWidth,
                    plotDesign = it.plotDesign,
                    border = it.border,
                    scheduledPlantingDate = it.scheduledPlantingDate,
                    fieldSelection = it.fieldSelection,
                    disablePicturesFromGallery = it.disablePicturesFromGallery,
                    requiredLocationAccuracy = it.requiredLocationAccuracy,
                    warnLocationAccuracy = it.warnLocationAccuracy,
                    walkOrder = it.walkOrder,
                    startingCorner = it.startingCorner,
                    customPlotNumbers = it.hasCustomPlotNumbers,
                    allowCreateDimension = it.allowCreateDimension,
                    shouldEnforceReasonForEditingObservations = it.shouldEnforceReasonForEditingObservations,
                    showWarningForMissingRequiredMeasurements = it.showWarningForMissingRequiredMeasurements,
                    canEdit = it.canEdit,
                    state = it.state,
                    version = it.version,
                    permissionHash = it.permissionHash,
                    enableBidirectionalSync = it.enableBidirectionalSync,
                    stageId = it.stageId,
                    cropId = it.cropId,
                    cultivationTypeId = it.cultivationTypeId,
                    fieldPreparationTypeId = it.fieldPreparationTypeId,
                    irrigationTypeId = it.irrigationTypeId,
                    unitSystemId = it.unitSystemId

            )
            // Models built by this class's read methods have an empty customerDimensions list, so
            // saving them again adds no link rows.
            it.customerDimensions.forEach { customerDimensionId ->
                customerDimensionQueries.insertTrialCustomerDimension(it.id, customerDimensionId as String)
            }
        }

    }

    /**
     * Every trial: filterTrials with each filter switched off. customerDimensions stay empty, as in
     * queryExperimentsByFilters.
     */
    override fun getAll(): List<TrialModel> =
        queryExperimentsByFilters(emptyList(), emptyList(), emptyList(), emptyList(), "").map { it.trial }

    /**
     * Empties both tables. Without the second call, dimension links would be left behind for
     * trials that no longer exist.
     */
    override fun clear() {
        queries.deleteAll()
        customerDimensionQueries.deleteAllTrialCustomerDimensions()
    }

    /**
     * executeAsOne throws when no trial has this id, so callers must expect an exception rather
     * than null.
     */
    override fun getExperiment(trialId: Int): TrialModel {
        return queries
                .getById(trialId)
                .executeAsOne()
                .toEntityModel()
    }

    /**
     * Each filter is sent as a flag plus its values. The flag records whether the list is empty or
     * the text is blank, and that is what switches the filter off, which getAll relies on. For
     * example, empty cropIds leaves crops unrestricted, while cropIds of ["a"] limits results to
     * that crop.
     */
    override fun queryExperimentsByFilters(
            trialIds: List<Int>,
            cropIds: List<String>,
            customerIds: List<Int>,
            partnerIds: List<Int>,
            searchText: String
    ): List<SyncedTrial> {
        // isBlank means a search text made only of spaces counts as no search at all.
        val localFilter = queries.filterTrials(
                toLong(trialIds.isEmpty()),
                trialIds,
                toLong(cropIds.isEmpty()),
                cropIds,
                toLong(customerIds.isEmpty()),
                customerIds,
                toLong(partnerIds.isEmpty()),
                partnerIds,
                toLong(searchText.isBlank()),
                searchText
        ).executeAsList()
        // Rows map to models with no customer dimensions; customPlotNumbers feeds
        // hasCustomPlotNumbers.
        return localFilter.map {
            // stageName and cropName come from joined columns. They sit next to the model rather
            // than inside it.
            SyncedTrial(
                    trial = TrialModel(
                            id = it.id,
                            name = it.name,
                            description = it.description,
                            code = it.code,
                            plants = it.plants,
                            spaceBetweenRows = it.spaceBetweenRows,
                            spaceInsideRows = it.spaceInsideRows,
                            squareMetersPerPlot = it.squareMetersPerPlot,
                            rowsPerPlot = it.rowsPerPlot,
                            plotLength = it.plotLength,
                            plotWidth = it.plotWidth,
                            plotDesign = it.plotDesign,
                            border = it.border,
                            scheduledPlantingDate = it.scheduledPlantingDate,
                            fieldSelection = it.fieldSelection,
                            disablePicturesFromGallery = it.disablePicturesFromGallery,
                            requiredLocationAccuracy = it.requiredLocationAccuracy,
                            warnLocationAccuracy = it.warnLocationAccuracy,
                            walkOrder = it.walkOrder,
                            startingCorner = it.startingCorner,
                            hasCustomPlotNumbers = it.customPlotNumbers,
                            allowCreateDimension = it.allowCreateDimension,
                            shouldEnforceReasonForEditingObservations = it.shouldEnforceReasonForEditingObservations,
                            showWarningForMissingRequiredMeasurements = it.showWarningForMissingRequiredMeasurements,
                            canEdit = it.canEdit,
                            state = it.state,
                            version = it.version,
                            permissionHash = it.permissionHash,
                            enableBidirectionalSync = it.enableBidirectionalSync,
                            stageId = it.stageId,
                            cropId = it.cropId,
                            cultivationTypeId = it.cultivationTypeId,
                            fieldPreparationTypeId = it.fieldPreparationTypeId,
                            irrigationTypeId = it.irrigationTypeId,
                            unitSystemId = it.unitSystemId,
                            customerDimensions = emptyList<Any>()
                    ),
                    stageName = it.stageName,
                    cropName = it.cropName
            )
        }
    }

    /**
     * Produces one token per row returned by getForSync. Each token holds only the trial's id,
     * version and permissionHash.
     */
    override fun listExperiments(): List<SyncBackTokenModel> {
        return queries
                .getForSync()
                .executeAsList()
                .map {
                    SyncBackTokenModel(it.id, it.version, it.permissionHash)
                }
    }

    /**
     * Returns the customer dimension ids attached to the trial, as strings.
     */
    override fun listExperimentsById(trialId: Int): List<String> {
        // An id with no links, or an unknown id, gives an empty list.
        return customerDimensionQueries.selectDimensionIdsForTrial(trialId).executeAsList()
    }

    /**
     * executeAsOne expects hasSites to return exactly one row and throws if none comes back.
     */
    override fun isExperimentActive(trialId: Int): Boolean {
        return queries.hasSites(trialId).executeAsOne()
    }

    /**
     * Every element is cast to Int. Trial rows and link rows whose ids are not in the given ids
     * are deleted, trial table first.
     */
    override fun acceptAll(results: Collection<*>) {
        val trialIdsToKeep = results.map { it as Int }
        // An empty collection still runs both deletes once
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteNotIn(trialIdsToKeep)
            customerDimensionQueries.deleteTrialCustomerDimensionsNotIn(trialIdsToKeep)
            return
        }
        trialIdsToKeep.chunked(500).forEach {
            queries.deleteNotIn(it)
            customerDimensionQueries.deleteTrialCustomerDimensionsNotIn(it)
        }
    }

    /**
     * Returns id-name pairs for the given ids, querying at most 500 ids at a time. Ids with no
     * trial are left out, and the order follows each chunk's query results in turn. Empty input
     * returns an empty list without a query.
     */
    override fun listExperimentsByKeys(keys: List<*>): List<IdAndName> {
        val trialIds = keys.map { it as Int }
        return if (trialIds.isEmpty()) {
            emptyList()
        } else {
            trialIds.chunked(500)
                    .flatMap { queries.getNameAndId(it).executeAsList() }
        }.map {
            IdAndName(it.id, it.name)
        }
    }

    /**
     * IdValuePair stores the id as a string. The order is the one the query sorts by.
     */
    override fun listRunningExperiments(): List<IdValuePair> {
        return queries.getOrderedListOfIdAndName().executeAsList()
                .map {
                    IdValuePair(it.id.toString(), it.name)
                }
    }

    /**
     * The query returns trial columns repeated on every row, with document columns that may be
     * null. After grouping by id, the first group is taken and its first row supplies the trial
     * fields. No rows at all means first() throws NoSuchElementException.
     */
    override fun getExperimentState(trialId: Int): TrialDetailDataModel {
        return queries.getTrialDetailsAndDocuments(id = trialId)
                .executeAsList()
                .groupBy { it.id }
                .map { (key, rows) ->
                    TrialDetailDataModel(
                            id = key as Int,
                            name = rows.first().name,
                            description = rows.first().description,
                            code = rows.first().code,
                            plants = rows.first().plants,
                            spaceBetweenRows = rows.first().spaceBetweenRows,
                            spaceInsideRows = rows.first().spaceInsideRows,
                            squareMetersPerPlot = rows.first().squareMetersPerPlot,
                            rowsPerPlot = rows.first().rowsPerPlot,
                            plotLength = rows.first().plotLength,
                            plotWidth = rows.first().plotWidth,
                            border = rows.first().border,
                            scheduledPlantingDate = rows.first().scheduledPlantingDate,
                            fieldSelection = rows.first().fieldSelection,
                            objective = rows.first().objectiveName,
                            cropName = rows.first().cropName,
                            cultivationTypeName = rows.first().cultivationName,
                            fieldPreparationTypeName = rows.first().fieldPreparationName,
                            irrigationTypeName = rows.first().irrigationName,
                            documents = rows.filter { it.trialId != null }.map {
                                // Once trialId is non-null, the other document columns are assumed
                                // present too. A null in any of them throws NullPointerException.
                                TrialDocumentModel(it.fileId!!, it.mimeType!!, it.fileName!!, it.userFileName!!, it.trialId!!)
                            }
                    )
                }
                .first()
    }

    /**
     * Removes only trial rows, without chunking. Link rows for these ids stay in the dimension
     * table, unlike with clear or acceptAll.
     */
    override fun deleteByTrialIds(trialIds: List<Int>) {
        queries.deleteIn(trialIds)
    }
}
