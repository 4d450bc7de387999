/*
 * Serves StorageDao for fact rows by forwarding most calls unchanged to an ItemRepository and
 * answering the rest with generated FactQueries statements, run through executeAsOne or
 * executeAsList. The class holds no state beyond those two collaborators, so every call reads the
 * database afresh. Several listing calls first read maxOrder from queryAllIds and pass it, or 79
 * when it is null, as a bound to the ItemRepository; 79 is also the highest measurementOrder that
 * writeStorage accepts. Untyped id collections are cast element by element, and bulk calls send
 * them in slices of at most 500.
 */
package app.facts

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import app.chart.DatasetWithDetails
import app.inappmessaging.storage.StorageDao
import app.models.DatasetDimensionMetaModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.MeasurementType2
import app.plot.filter.OverviewFilterModel
import app.repository2.ItemRepository
import app.trial3.FactQueries
import app.plot.db.FactForSyncModel

/**
 * Built from the generated FactQueries, used for direct statements and change notification, and an
 * ItemRepository that receives the delegated calls; neither is created or closed here.
 */
class AnalysisRepository(
    private val queries: FactQueries,
    private val dynamicQueryExecutor: ItemRepository,
) : StorageDao {

    // Nothing is cached in front of the Fact table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    /**
     * Takes no trial id and calls markSynced for the whole query set, unlike trimStorage, which
     * passes a single trial id.
     */
    override fun clearStorage() = queries.markSynced()
    /**
     * queryAllIds is run again on every call, and executeAsOne needs exactly one result row; a
     * null maxOrder falls back to 79, so getItemsByPage always gets a bound.
     */
    override fun listStorage() = dynamicQueryExecutor.getItemsByPage(
        queries.queryAllIds().executeAsOne().maxOrder ?: 79,
    )

    /**
     * All six arguments go through in the same order; the nullable second dataset and label are
     * not checked here.
     */
    override fun queryStorage(
        datasetWithDetails: DatasetWithDetails,
        nonPlotDimensionMetas: Collection<*>,
        otherDatasetWithDetails: DatasetWithDetails?,
        filters: OverviewFilterModel,
        flag: Boolean,
        label: String?,
    ) = dynamicQueryExecutor.syncItems(
        datasetWithDetails,
        nonPlotDimensionMetas,
        otherDatasetWithDetails,
        filters,
        flag,
        label,
    )

    /**
     * The last fetched fact id and the since value reach getItemsSince unchanged.
     */
    override fun listStorageSince(lastFetchedFactId: String, since: Long) = dynamicQueryExecutor.getItemsSince(lastFetchedFactId, since)
    override fun queryStorageByIds(
        ids: Collection<*>,
        datasetWithDetails: DatasetWithDetails,
        nonPlotDimensionMetas: Collection<*>,
    ): List<*> {
        // Every element is cast to String first, so one non-String id throws ClassCastException
        // before any query runs.
        val factIds = ids.map { it as String }
        // An empty id list returns at once without touching the ItemRepository.
        if (factIds.isEmpty()) return emptyList<Any?>()
        // Ids are sent in slices of at most 500, and the results of each slice are concatenated in
        // slice order; for example, 1,201 ids make three mergeItems calls of 500, 500 and 201.
        return factIds.chunked(500).flatMap { dynamicQueryExecutor.mergeItems(it, datasetWithDetails, nonPlotDimensionMetas) }
    }

    override fun mapStorage(
        siteOrderPerTrialAndDatasetId: Map<*, *>,
        nonDerivedMeasurementOrders: List<*>,
        i: Int,
    ) = dynamicQueryExecutor.buildItemMap(
        siteOrderPerTrialAndDatasetId,
        nonDerivedMeasurementOrders,
        i,
    )

    /**
     * Uses the same maxOrder lookup and 79 fallback as listStorage, but feeds getChildItems.
     */
    override fun listStorageAll() = dynamicQueryExecutor.getChildItems(
        queries.queryAllIds().executeAsOne().maxOrder ?: 79,
    )

    override fun mapStorageById(datasetId: Int, factDimensionOrderToPlotDimensionOrder: Map<*, *>) = dynamicQueryExecutor.updateItemFields(
        datasetId,
        factDimensionOrderToPlotDimensionOrder,
    )

    override fun mapStorageFiltered(
        datasetWithDetails: DatasetWithDetails,
        datasetDimensionMeta: DatasetDimensionMetaModel,
        dimensionsOrderToValueFilters: Map<*, *>,
        factDimensionOrderToPlotDimensionOrder: Map<*, *>,
    ) = dynamicQueryExecutor.resolveItem(
        datasetWithDetails,
        datasetDimensionMeta,
        dimensionsOrderToValueFilters,
        factDimensionOrderToPlotDimensionOrder,
    )

    /**
     * textA and textB may be null and are forwarded as they are.
     */
    override fun queryStorageMap(
        datasetWithDetails: DatasetWithDetails,
        orderToDimensionIds: Map<*, *>,
        textA: String?,
        textB: String?,
    ) = dynamicQueryExecutor.findItems(datasetWithDetails, orderToDimensionIds, textA, textB)

    override fun updateStorage(
        id: String,
        i: Int,
    ) = dynamicQueryExecutor.setItemState(id, i)

    /**
     * Same shape as listStorageSince, but forwards to getItemsModifiedSince.
     */
    override fun listStorageAfter(lastFetchedFactId: String, since: Long) = dynamicQueryExecutor.getItemsModifiedSince(lastFetchedFactId, since)

    override fun queryStorageFlags(
        datasetWithDetails: DatasetWithDetails,
        filters: OverviewFilterModel,
        flag: Boolean,
        label: String?,
    ) = dynamicQueryExecutor.queryItemMap(datasetWithDetails, filters, flag, label)

    /**
     * Writes one measurement value to a fact row: measurementOrder picks one of 80 generated
     * update statements (orders 0 through 79), and each is called with the same four arguments in
     * the same order.
     */
    override fun writeStorage(
        id: String,
        measurementOrder: Int,
        index: Int,
        value: String,
    ) {
        // The timestamp is taken once, before the branch, so the stored time is the time of the
        // call whichever statement runs.
        val timestamp = Clock.System.now()
        // The column name is built from index without a range check, so index 3 gives "mes_3"; it
        // goes to the chosen statement as its third argument.
        val column = "mes_$index"
        // Orders outside 0..79, negatives included, reach the else branch and throw
        // IllegalStateException before any statement runs; order 79 calls updateMes79, while order
        // 80 fails.
        when (measurementOrder) {
            0 -> queries.updateMeasurement0(value, timestamp, column, id)
            1 -> queries.updateMes1(value, timestamp, column, id)
            2 -> queries.updateMes2(value, timestamp, column, id)
            3 -> queries.updateFactMes3(value, timestamp, column, id)
            4 -> queries.updateMeasurement4(value, timestamp, column, id)
            5 -> queries.updateMes5(value, timestamp, column, id)
            6 -> queries.updateFactMes6(value, timestamp, column, id)
            7 -> queries.updateMes7(value, timestamp, column, id)
            8 -> queries.updateMes8(value, timestamp, column, id)
            9 -> queries.updateMes9(value, timestamp, column, id)
            10 -> queries.updateMes10(value, timestamp, column, id)
            11 -> queries.updateFactMes11(value, timestamp, column, id)
            12 -> queries.updateFactMes12(value, timestamp, column, id)
            13 -> queries.updateFactMes13(value, timestamp, column, id)
            14 -> queries.updateFactMes14(value, timestamp, column, id)
            15 -> queries.updateFactMes15(value, timestamp, column, id)
            16 -> queries.updateMes16(value, timestamp, column, id)
            17 -> queries.updateMes17(value, timestamp, column, id)
            18 -> queries.updateMes18(value, timestamp, column, id)
            19 -> queries.updateMes19(value, timestamp, column, id)
            20 -> queries.updateMes20(value, timestamp, column, id)
            21 -> queries.updateMes21(value, timestamp, column, id)
            22 -> queries.updateMes22(value, timestamp, column, id)
            23 -> queries.updateMeasurement23(value, timestamp, column, id)
            24 -> queries.updateMeasurement24(value, timestamp, column, id)
            25 -> queries.updateMes25(value, timestamp, column, id)
            26 -> queries.updateMes26(value, timestamp, column, id)
            27 -> queries.updateMes27(value, timestamp, column, id)
            28 -> queries.updateFactMes28(value, timestamp, column, id)
            29 -> queries.updateFactMes29(value, timestamp, column, id)
            30 -> queries.updateFactMes30(value, timestamp, column, id)
            31 -> queries.updateMes31(value, timestamp, column, id)
            32 -> queries.updateMes32(value, timestamp, column, id)
            33 -> queries.updateMes33(value, timestamp, column, id)
            34 -> queries.updateMes34(value, timestamp, column, id)
            35 -> queries.updateMes35(value, timestamp, column, id)
            36 -> queries.updateMes36(value, timestamp, column, id)
            37 -> queries.updateMes37(value, timestamp, column, id)
            38 -> queries.updateMes38(value, timestamp, column, id)
            39 -> queries.updateMes39(value, timestamp, column, id)
            40 -> queries.updateMes40(value, timestamp, column, id)
            41 -> queries.updateMes41(value, timestamp, column, id)
            42 -> queries.updateMes42(value, timestamp, column, id)
            43 -> queries.updateFactMes43(value, timestamp, column, id)
            44 -> queries.updateFactMes44(value, timestamp, column, id)
            45 -> queries.updateFactMes45(value, timestamp, column, id)
            46 -> queries.updateFactMes46(value, timestamp, column, id)
            47 -> queries.updateMes47(value, timestamp, column, id)
            48 -> queries.updateMes48(value, timestamp, column, id)
            49 -> queries.updateMes49(value, timestamp, column, id)
            50 -> queries.updateMes50(value, timestamp, column, id)
            51 -> queries.updateMes51(value, timestamp, column, id)
            52 -> queries.updateMes52(value, timestamp, column, id)
            53 -> queries.updateMes53(value, timestamp, column, id)
            54 -> queries.updateMes54(value, timestamp, column, id)
            55 -> queries.updateMeasurement55(value, timestamp, column, id)
            56 -> queries.updateMeasurement56(value, timestamp, column, id)
            57 -> queries.updateMes57(value, timestamp, column, id)
            58 -> queries.updateMes58(value, timestamp, column, id)
            59 -> queries.updateFactMes59(value, timestamp, column, id)
            60 -> queries.updateFactMes60(value, timestamp, column, id)
            61 -> queries.updateFactMes61(value, timestamp, column, id)
            62 -> queries.updateMes62(value, timestamp, column, id)
            63 -> queries.updateMes63(value, timestamp, column, id)
            64 -> queries.updateMes64(value, timestamp, column, id)
            65 -> queries.updateMes65(value, timestamp, column, id)
            66 -> queries.updateMes66(value, timestamp, column, id)
            67 -> queries.updateMes67(value, timestamp, column, id)
            68 -> queries.updateMes68(value, timestamp, column, id)
            69 -> queries.updateMes69(value, timestamp, column, id)
            70 -> queries.updateMeasurement70(value, timestamp, column, id)
            71 -> queries.updateMeasurement71(value, timestamp, column, id)
            72 -> queries.updateMes72(value, timestamp, column, id)
            73 -> queries.updateMes73(value, timestamp, column, id)
            74 -> queries.updateFactMes74(value, timestamp, column, id)
            75 -> queries.updateFactMes75(value, timestamp, column, id)
            76 -> queries.updateFactMes76(value, timestamp, column, id)
            77 -> queries.updateFactMes77(value, timestamp, column, id)
            78 -> queries.updateFactMes78(value, timestamp, column, id)
            79 -> queries.updateMes79(value, timestamp, column, id)
            else -> error("Invalid measurementOrder: $measurementOrder")
        }
    }

    override fun listStorageKeys() = dynamicQueryExecutor.getAllItems()
    /**
     * One deleteFact call per id, in iteration order; a non-String element throws
     * ClassCastException at that point, after the earlier ids have already been deleted.
     */
    override fun deleteStorage(factIds: Collection<*>) = factIds.forEach { queries.deleteFact(it as String) }
    /**
     * Wraps the single fact in a one-element list so that it goes through the batch saveItems
     * call.
     */
    override fun saveRecord(fact: FactModel) = dynamicQueryExecutor.saveItems(listOf(fact))
    /**
     * Returns the result of getItemCount for the trial as it is; getForSync makes the same call
     * and casts its result to a list.
     */
    override fun listStorageById(trialId: Int) = dynamicQueryExecutor.getItemCount(trialId)
    override fun setStorageFlags(
        optional: Boolean,
        ids: List<*>,
    ) {
        // Ids are cast to String up front, so a non-String element throws before any update.
        val factIds = ids.map { it as String }
        // An empty list still issues one setOptionalByIds call with that empty list, unlike
        // queryStorageByIds, which returns early.
        if (factIds.isEmpty()) {
            queries.setOptionalByIds(optional, factIds)
        } else {
            // Otherwise there is one call per slice of at most 500 ids; for example, 750 ids give
            // slices of 500 and 250, each sent as its own call.
            factIds.chunked(500).forEach { queries.setOptionalByIds(optional, it) }
        }
    }

    /**
     * Follows the same empty-list and 500-id slicing rules as setStorageFlags, applied to
     * setInvalid.
     */
    override fun updateStorageFlags(
        invalid: Boolean,
        ids: List<*>,
    ) {
        val factIds = ids.map { it as String }
        if (factIds.isEmpty()) {
            queries.setInvalid(invalid, factIds)
        } else {
            factIds.chunked(500).forEach { queries.setInvalid(invalid, it) }
        }
    }

    /**
     * executeAsList returns every matching row for the visit id, possibly none.
     */
    override fun listStorageByName(visitId: String) = queries.queryByValue(visitId).executeAsList()
    /**
     * A third use of the maxOrder lookup with the 79 fallback, here feeding getItem.
     */
    override fun listStorageNames() = dynamicQueryExecutor.getItem(
        queries.queryAllIds().executeAsOne().maxOrder ?: 79,
    )

    /**
     * executeAsOne needs hasPendingSync to return exactly one row, and that value is returned
     * directly.
     */
    override fun isStorageReady() = queries.hasPendingSync().executeAsOne()
    /**
     * Calls markPreparingForSync for the whole query set, while deleteStorageById calls the
     * per-trial markTrialPreparingForSync.
     */
    override fun closeStorage() = queries.markPreparingForSync()
    /**
     * trialId goes first and the maxOrder bound, or 79, second, matching the argument order of
     * getItemsRange.
     */
    override fun listStorageForId(trialId: Int) = dynamicQueryExecutor.getItemsRange(
        trialId,
        queries.queryAllIds().executeAsOne().maxOrder ?: 79,
    )

    /**
     * The per-trial counterpart of clearStorage: it calls markTrialSynced for the given trialId
     * only.
     */
    override fun trimStorage(trialId: Int) = queries.markTrialSynced(trialId)
    /**
     * The dimension map arrives first but is passed last to createItem; the other three arguments
     * keep their order.
     */
    override fun createRecord(
        datasetIdToDimensionMetaOrderToIds: Map<*, *>,
        order: Int,
        measurementValue: String,
        visitId: String,
    ) = dynamicQueryExecutor.createItem(
        order,
        measurementValue,
        visitId,
        datasetIdToDimensionMetaOrderToIds,
    )

    /**
     * selectFactsByTimestamp must yield exactly one row for executeAsOne, and that single value is
     * returned.
     */
    override fun matches(date: Instant) = queries.selectFactsByTimestamp(date).executeAsOne()
    override fun listStorageEntries() = queries.queryAllHistoryIds().executeAsList()
    /**
     * Issues markTrialPreparingForSync for the trial rather than a delete statement.
     */
    override fun deleteStorageById(trialId: Int) = queries.markTrialPreparingForSync(trialId)
    /**
     * The collection is forwarded uncast, so deleteItems receives the raw elements.
     */
    override fun removeStorage(values: Collection<*>) = dynamicQueryExecutor.deleteItems(values)

    /**
     * executeAsOne throws if no row matches key and id.
     */
    override fun openStorage(
        id: String,
        key: Int,
        measurementType: MeasurementType2,
    ): FactMeasurementValue? {
        // key is widened to Long for the query; a matching row whose measurement_value is null
        // returns null instead of a FactMeasurementValue.
        val measurementValue = queries.selectFactById(key.toLong(), id).executeAsOne().measurement_value ?: return null
        return FactMeasurementValue.create(measurementType, measurementValue, false, null)
    }

    /**
     * The count from countFactsInVisit is narrowed with toInt() before it is returned.
     */
    override fun getStorageSize(visitId: String) = queries.countFactsInVisit(visitId).executeAsOne().toInt()
    /**
     * Returns the single value from doesFactExist directly.
     */
    override fun hasStorage(id: String) = queries.doesFactExist(id).executeAsOne()

    /**
     * For each trial id from getTrialIdsForSync, getItemCount is called and its result is treated
     * as a list of FactForSyncModel; the lists are concatenated in trial order. Because of erasure
     * the cast is unchecked, so a wrong element type shows up only when an element is read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getForSync() = queries.getTrialIdsForSync().executeAsList()
        .flatMap { dynamicQueryExecutor.getItemCount(it) as List<FactForSyncModel> }
}
