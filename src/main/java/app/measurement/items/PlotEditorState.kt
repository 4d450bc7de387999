/*
 * Holds one dataset's list of measurement items and every unsaved change to it. Each item pairs a
 * fact with its plot and extras, and itemsHolder keeps immutable copies that each setter replaces,
 * found by fact id or by equality. Edits set flags in modifiedPlotIds or modifiedFactIds.
 * saveItem, reached from save and saveAll, writes only flagged records through storageHandler and
 * then clears their flags, and getStatus reads the same flags. Dimension options and measurement
 * choices live in dataStateHolder, which addPlot, addDimensionValue and replaceDimension extend.
 * Store work runs on scope and reports back through callbacks on the main dispatcher.
 */
package app.measurement.items

import app.chart.FactLocationModel
import app.core.IdGenerator
import app.core.MessageKey
import app.core.MessageResolver
import app.data.ChangeSink
import app.data.DataQuery
import app.models.DatasetDimensionMetaModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.EntryDimensionModel
import app.models.ExtraModel
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.FactModel
import app.models.BrameTorModel
import app.models.PlotModel
import app.models.SyncState
import app.models.UnitModel
import app.plot.NewPlotFactory
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.SelectableBrameTorOptions
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.SyncDao
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import java.util.Locale

/**
 * data seeds dataStateHolder and, through it, the initial items and the toggle, highlight and
 * modification maps below; the stores are only used inside scope launches.
 */
class PlotEditorState(
    internal val plotStore: AnalyticsDao,
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    internal val dimensionStore: SyncDao,
    private val factDeleteHandler: ChangeSink,
    private val storageHandler: DataQuery,
    private val addPlotViewModelFactory: NewPlotFactory,
    data: MeasurementFragmentDataModel,
    private val stringProvider: MessageResolver,
    internal val uuidProvider: IdGenerator,
    private val dispatcher: CoroutineDispatcher
) {
    /**
     * SupervisorJob keeps one failing launch (addPlot, refreshSyncState, save, saveAll or
     * deleteExtra) from cancelling the others; this class never cancels the scope.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    /**
     * addDimensionValue, replaceDimension and addPlot replace it with extended copies. Most
     * getters read its current value on each call, but the unit lookups below are built once from
     * the first value.
     */
    internal val dataStateHolder = MutableStateFlow(data)

    /**
     * Has one entry when the dataset has measurements and none otherwise. It reads dataStateHolder, so
     * it must stay declared after dataStateHolder.
     */
    private val indexState = MutableStateFlow(
        List(if (hasMeasurements()) 1 else 0) { 0 }
    )
    /**
     * setIndex writes one position of this list, so a position must be below its size, which is 1
     * with measurements and 0 without.
     */
    val indexFlow: StateFlow<List<Int>> = indexState.asStateFlow()

    /**
     * Null or blank means no filter; matchesFilter reads it on every isVisible call, and setting
     * it triggers nothing else.
     */
    private val filterText = MutableStateFlow<String?>(null)
    val filterTextFlow: StateFlow<String?> = filterText.asStateFlow()

    /**
     * Starts with every measurement meta visible; setVisibility replaces the whole map, and
     * collectCompleted checks only entries set to true.
     */
    private val visibilityMap = MutableStateFlow(
        data.datasetWithDetails.measurementMetas.associateWith { true }
    )
    val visibilityFlow: StateFlow<Map<BrameTorModel, Boolean>> = visibilityMap.asStateFlow()

    /**
     * Starts true, and the completed items are first computed by setLoading(false), so isVisible
     * hides no item before that.
     */
    private val loading = MutableStateFlow(true)
    val loadingFlow: StateFlow<Boolean> = loading.asStateFlow()

    /**
     * Items hidden by collectCompleted; set membership and isVisible's lookup both use
     * MeasurementItem's equals.
     */
    private val dismissedItems = MutableStateFlow(emptySet<MeasurementItem>())
    private val dismissedItemsFlow = dismissedItems.asStateFlow()

    /**
     * Pairs of an item and a visible measurement that already has a value, added by
     * collectCompleted and emptied by resetCompleted.
     */
    private val pendingItems = MutableStateFlow(emptySet<Pair<MeasurementItem, BrameTorModel>>())

    /**
     * Every edit swaps in a new list holding a new copy of the edited item, so item references
     * kept by views go stale; that is why several methods look the item up again by fact id.
     */
    internal val itemsHolder = MutableStateFlow(dataStateHolder.value.items)

    /**
     * Together with idIndexMap, backs getRowNumber: it holds the last number handed out and starts
     * at 0, so the first requested row gets 1.
     */
    private val idCounter = MutableStateFlow(0)
    private val idIndexMap = MutableStateFlow(emptyMap<String, Int>())
    /**
     * Keyed by item; every initial item starts expanded, while any item without an entry, such as
     * one added later, reads as not toggled.
     */
    private val toggledItems =
        MutableStateFlow(
            dataStateHolder.value.items.associateWith { true }
        )
    /**
     * Every initial item starts highlighted; isHighlighted reads a missing key as false, so an
     * item without an entry needs setHighlighted or highlightAt.
     */
    private val highlightedItems =
        MutableStateFlow(
            dataStateHolder.value.items.associateWith { true }
        )
    /**
     * Fact id to unsaved flag. Edits set true, saveItem sets false after writing, and getStatus
     * reports MODIFIED while any flag is true. It starts false for every initial fact.
     */
    private val modifiedPlotIds =
        MutableStateFlow(
            dataStateHolder.value.items.associate { item -> Pair(item.fact.id, false) }
        )
    /**
     * The same per extra id, starting false for every extra of the initial items.
     */
    private val modifiedFactIds =
        MutableStateFlow(
            dataStateHolder.value.items.flatMap { it.extras }.associate { extra -> Pair(extra.id, false) }
        )
    /**
     * Built once from the initial units, like the two lookups below, so later changes to
     * dataStateHolder do not reach them.
     */
    private val valuesById = dataStateHolder.value.units.associateBy { it.id }

    /**
     * Unit id to its category; getUnitOptions follows the unit id to its category, then to all
     * units of that category.
     */
    private val valueGroupById = dataStateHolder.value.units
        .associate { Pair(it.id, it.unitCategory) }

    /**
     * Example: units kg and g in category mass give mass to [kg, g], so a measurement whose unitId
     * is kg is offered both.
     */
    private val valuesByGroup =
        dataStateHolder.value.units
            .groupBy { it.unitCategory }

    init {
        dataStateHolder.value.items.forEachIndexed { index, _ -> itemAt(index) }
    }

    /**
     * Returns the extra unchanged when location is null; otherwise all six location fields are
     * taken from the location together.
     */
    private fun withLocation(extra: ExtraModel, location: FactLocationModel?): ExtraModel {
        return location?.let {
            extra.copy(
                latitude = it.latitude,
                longitude = it.longitude,
                altitude = it.altitude,
                horizontalAccuracy = it.horizontalAccuracy,
                verticalAccuracy = it.verticalAccuracy,
                locationValidUntil = it.validUntil
            )
        } ?: extra
    }

    /**
     * Unlike withLocation, falls back field by field to the fact's own values when the location or
     * that field is null. It always stamps timestamp with now, so saving moves the timestamp even
     * without a location.
     */
    private fun withFactLocation(fact: FactModel, location: FactLocationModel?): FactModel {
        val now = Clock.System.now()
        return fact.copy(
            timestamp = now,
            latitude = location?.latitude ?: fact.latitude,
            longitude = location?.longitude ?: fact.longitude,
            altitude = location?.altitude ?: fact.altitude,
            horizontalAccuracy = location?.horizontalAccuracy ?: fact.horizontalAccuracy,
            verticalAccuracy = location?.verticalAccuracy ?: fact.verticalAccuracy,
            locationValidUntil = location?.validUntil ?: fact.locationValidUntil
        )
    }

    // Persists the fact when it or one of its extras changed, then every changed extra.
    private suspend fun saveItem(item: MeasurementItem, location: FactLocationModel?) {
        // The fact is also written when only one of its extras changed. Its extras get the same
        // location. The written fact is committed (as the overview and a delete store it), so the
        // next sync sends it.
        if (modifiedPlotIds.value[item.fact.id] == true ||
            item.extras.any { modifiedFactIds.value[it.id] == true }
        ) {
            // Only the written copy gets the new timestamp and COMMITTED state; the item in
            // itemsHolder keeps its old state until refreshSyncState copies the stored state back.
            storageHandler.load(withFactLocation(item.fact, location).copy(state = SyncState.COMMITTED), null)
            // The flag is cleared only after load returns, so if the write throws the item still
            // reports MODIFIED.
            modifiedPlotIds.update { it + Pair(item.fact.id, false) }
        }
        for (extra in item.extras) {
            if (modifiedFactIds.value[extra.id] == true) {
                // Each flagged extra is written by its own saveHistory call, always after the
                // fact's write for the same item.
                storageHandler.saveHistory(withLocation(extra, location))
                modifiedFactIds.update { it + Pair(extra.id, false) }
            }
        }
    }

    /**
     * Appends the dimension to the options of each triple whose meta id equals its dimensionMetaId
     * and returns every other triple as it is; adding the same dimension twice lists it twice.
     */
    private fun addDimension(
        dimension: DimensionModel,
        dimensions: List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>
    ): List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>> {
        return dimensions.map { triple ->
            if (triple.second.id == dimension.dimensionMetaId) {
                Triple(triple.first, triple.second, triple.third + dimension)
            } else {
                triple
            }
        }
    }

    /**
     * Compares case-insensitively with Locale.ROOT, so lowercasing does not follow the device
     * locale. Example: filter "Row" matches plot "row 12" but not "R1".
     */
    private fun matchesFilter(item: MeasurementItem): Boolean {
        if (!filterTextFlow.value.isNullOrBlank()) {
            // While a non-blank filter is set, items without a plot are hidden.
            val plot = item.plot ?: return false
            val name = plot.name.lowercase(Locale.ROOT)
            val filter = filterTextFlow.value?.lowercase(Locale.ROOT)
            return name.contains(filter ?: "")
        }
        return true
    }

    /**
     * Called when loading starts, so no item stays hidden while loading.
     */
    private fun resetCompleted() {
        dismissedItems.value = emptySet()
        pendingItems.value = emptySet()
    }

    // Hides items that have a value for every visible measurement.
    private fun collectCompleted() {
        for (item in itemsHolder.value) {
            var complete = true
            // Example: with A and B visible and C hidden, an item with A=5 and B empty adds (item,
            // A) and stays visible; with A and B both set it is dismissed, whatever C holds.
            for ((brameTor, visible) in visibilityMap.value) {
                if (!visible) {
                    continue
                }
                val value = item.fact.measurements
                    .firstOrNull { it.brameTorId == brameTor.id }?.value
                // An entry whose value is null counts as missing, the same as having no entry.
                if (value != null) {
                    pendingItems.update { it + Pair(item, brameTor) }
                } else {
                    complete = false
                }
            }
            // With no visible measurement, complete is never cleared and every item is dismissed.
            // The sets only grow here, so setLoading(true) must empty them before another pass.
            if (complete) {
                dismissedItems.update { it + item }
            }
        }
    }

    /**
     * Builds a new DRAFT extra bound to the fact: fresh id and history id, both timestamps set to
     * now, and the fact's reference dimension, visit, dataset, id and dimensions copied in, in
     * ExtraModel's constructor order.
     */
    private fun createExtra(fact: FactModel): ExtraModel {
        return ExtraModel(
            uuidProvider.newUuid(), Clock.System.now(), Clock.System.now(),
            null, null, null, null, null, null, null, null, null, null,
            SyncState.DRAFT, true, false, false, uuidProvider.newUuid(),
            fact.referenceDimensionId, fact.visitId, fact.datasetId, null, fact.id, fact.dimensions
        )
    }

    /**
     * A new DRAFT fact of the dataset for an added plot (and, from MeasurementItemsBuilder, for a plot
     * with no observation): the chosen dimensions, the reference dimension (plotName) and the plot's
     * treatment. The plot's own dimensions are added after the chosen ones, minus the metas already chosen.
     */
    companion object {
        internal fun createFact(uuidProvider: IdGenerator, datasetId: Int, plot: PlotModel?, plotName: String?, dimensions: List<EntryDimensionModel>): FactModel {
            // Example: chosen metas {1} and plot dimensions for metas 1 and 2 give the chosen
            // entry for meta 1, followed by the plot's entry for meta 2.
            val chosen = dimensions.map { it.dimensionMetaId }.toSet()
            // plotName wins over the plot's referenceDimensionId as the reference dimension; with
            // no plot, the treatment is null.
            return FactModel(
                uuidProvider.newUuid(), Clock.System.now(), Clock.System.now(),
                null, null, null, null, null, null, null,
                SyncState.DRAFT, false, false, false, uuidProvider.newUuid(),
                dimensions + (plot?.dimensions ?: emptyList()).filter { it.dimensionMetaId !in chosen },
                emptyList(), plotName ?: plot?.referenceDimensionId, null, plot?.treatmentId, datasetId
            )
        }
    }

    /**
     * Matches the DatasetDimensionMetaModel id, not its dimensionMetaId.
     */
    fun findDimensionMeta(id: Int): DatasetDimensionMetaModel? {
        return dataStateHolder.value.requiredDimensionsCombination.firstOrNull { it.first.id == id }?.first
    }

    /**
     * Sets one dimension value on every item and every extra. Only records whose value differs are
     * rewritten and flagged. Example: items with meta 3 set to a, b and nothing, set to a: only
     * the second and third change, and each gets "dim_3" added to updatedAttributes.
     */
    fun setDimensionForAll(datasetDimensionMeta: DatasetDimensionMetaModel, dimensionId: String) {
        itemsHolder.update { list ->
            val entry = EntryDimensionModel(
                datasetDimensionMeta.order, datasetDimensionMeta.dimensionMetaId, dimensionId
            )
            // The name is appended on every change without a check, so repeated changes can list
            // it more than once.
            val changedField = "dim_" + datasetDimensionMeta.dimensionMetaId
            list.map { item ->
                val current = item.fact.dimensions
                    .firstOrNull { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }
                val dimensions = item.fact.dimensions.toMutableList()
                val changedFields = item.fact.updatedAttributes?.toMutableList() ?: mutableListOf()
                val fact = if (current?.dimensionId != dimensionId) {
                    dimensions.removeAll { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }
                    dimensions.add(entry)
                    changedFields.add(changedField)
                    // The flags are written inside the update lambda. MutableStateFlow.update can
                    // run the lambda again after a failed compare-and-set, which sets the same
                    // flags to true again.
                    modifiedPlotIds.value = modifiedPlotIds.value.toMutableMap().apply { put(item.fact.id, true) }
                    item.fact.copy(updatedAttributes = changedFields, dimensions = dimensions)
                } else {
                    item.fact
                }
                val extras = item.extras.map { extra ->
                    val currentExtra = extra.dimensions
                        .firstOrNull { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }
                    val extraDimensions = extra.dimensions.toMutableList()
                    val extraChangedFields = extra.updatedAttributes?.toMutableList() ?: mutableListOf()
                    if (currentExtra?.dimensionId != dimensionId) {
                        extraDimensions.removeAll { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }
                        extraDimensions.add(entry)
                        extraChangedFields.add(changedField)
                        modifiedFactIds.value = modifiedFactIds.value.toMutableMap().apply { put(extra.id, true) }
                        extra.copy(updatedAttributes = extraChangedFields, dimensions = extraDimensions)
                    } else {
                        extra
                    }
                }
                item.copy(fact = fact, extras = extras)
            }
        }
    }

    /**
     * Drops the option lists and keeps each dataset meta with its dimension meta, in the same
     * order.
     */
    fun getDimensionMetaPairs(): List<Pair<DatasetDimensionMetaModel, DimensionMetaModel>> {
        return dataStateHolder.value.requiredDimensionsCombination.map { Pair(it.first, it.second) }
    }

    /**
     * Null when the measurement has no unitId or its id is not in the map built at construction.
     */
    fun getUnit(measurementModel: BrameTorModel): UnitModel? {
        return measurementModel.unitId?.let { valuesById[it] }
    }

    /**
     * Edits only mainExtra's comment. It skips when nothing changes, and also when a blank comment
     * would go on an extra that has none. Example: comment null and input "  " is skipped; comment
     * "a" and input "" writes "".
     */
    fun setComment(item: MeasurementItem, comment: String) {
        val extra = item.mainExtra
        if (extra.comment != comment && (extra.comment != null || !comment.isBlank())) {
            val updatedExtra = extra.copy(comment = comment)
            // indexOf matches by equality, so mainExtra must be one of item.extras or set(-1)
            // throws.
            val extras = item.extras.toMutableList().apply { set(indexOf(extra), updatedExtra) }
            val updatedItem = item.copy(extras = extras)
            modifiedFactIds.value = modifiedFactIds.value.toMutableMap().apply { put(updatedExtra.id, true) }
            // Looks up the passed copy by equality; when no element equals it, the list stays as
            // it is.
            itemsHolder.update { list ->
                val index = list.indexOf(item)
                if (index != -1) list.toMutableList().apply { set(index, updatedItem) } else list
            }
        }
    }

    fun setHighlighted(item: MeasurementItem, highlighted: Boolean) {
        highlightedItems.value = highlightedItems.value.toMutableMap().apply { put(item, highlighted) }
    }

    /**
     * Picks the lowest-order meta that is neither site nor replication; first() throws
     * NoSuchElementException when there is none. Example: order 1 site, order 2 regular, order 3
     * regular gives the order-2 meta.
     */
    fun getPrimaryDimensionMeta(): DatasetDimensionMetaModel {
        return dataStateHolder.value.requiredDimensionsCombination
            .sortedBy { it.first.order }
            .first { !it.second.isSite && !it.second.isReplication }
            .first
    }

    /**
     * Puts the filename on the first locally created extra that has no file yet; when none exists,
     * a new extra is appended first and receives it.
     */
    fun setFilename(item: MeasurementItem, filename: String) {
        // source includes any created extra, while item stays the key for finding the slot in
        // itemsHolder below.
        var source = item
        val extra = item.extras.firstOrNull { it.isCreatedLocally && it.filename == null }
            ?: createExtra(item.fact).also { created ->
                source = item.copy(extras = item.extras.toMutableList().apply { add(created) })
            }
        val updatedExtra = extra.copy(filename = filename)
        // indexOf(extra) finds the slot by equality in source.extras, which holds the created
        // extra when one was appended.
        val extras = source.extras.toMutableList().apply { set(indexOf(extra), updatedExtra) }
        val updatedItem = source.copy(extras = extras)
        modifiedFactIds.value = modifiedFactIds.value.toMutableMap().apply { put(updatedExtra.id, true) }
        itemsHolder.update { list ->
            val index = list.indexOf(item)
            if (index != -1) list.toMutableList().apply { set(index, updatedItem) } else list
        }
    }

    /**
     * The complement of the site and replication metas that getDimensionLabels shows.
     */
    fun getRegularDimensions(): List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>> {
        return dataStateHolder.value.requiredDimensionsCombination
            .filter { !it.second.isSite && !it.second.isReplication }
    }

    /**
     * Stores the new dimension's id as the measurement's raw value, then registers the dimension
     * in dataStateHolder so later reads can resolve it.
     */
    fun addDimensionValue(item: MeasurementItem, brameTor: BrameTorModel, dimension: DimensionModel) {
        setMeasurementRawValue(item, brameTor, dimension.id)
        dataStateHolder.update { data ->
            val measurementDimensions = data.brameTorIdToDimensionMeta.toMutableMap().apply {
                get(brameTor.id)?.let { entries ->
                    put(
                        brameTor.id,
                        entries.toMutableList().apply {
                            // Appended only when the measurement already has a list here; a
                            // measurement without one gets no entry.
                            add(dimension)
                        }
                    )
                }
            }
            // The entity field's choices list it too, so its spinner shows the value.
            val choices = data.brameTorIdToChoices + (brameTor.id to data.brameTorIdToChoices[brameTor.id].orEmpty() +
                SelectableBrameTorOptions(dimension.id, dimension.name, 0.0, null))
            // Both maps are replaced in one copy, so readers see the dimension in both or in
            // neither.
            data.copy(brameTorIdToDimensionMeta = measurementDimensions, brameTorIdToChoices = choices)
        }
    }

    /**
     * Returns an empty string when the fact has no entry for that dimension. Read from the item's
     * current copy (see setMeasurementValue), which a created dimension was set on.
     */
    fun getDimensionId(item: MeasurementItem, datasetDimensionMeta: DatasetDimensionMetaModel): String {
        return (itemsHolder.value.firstOrNull { it.fact.id == item.fact.id } ?: item).fact.dimensions
            .firstOrNull { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }?.dimensionId ?: ""
    }

    fun setMeasurementValue(attachedItem: MeasurementItem, brameTor: BrameTorModel, value: FactMeasurementValue?) {
        // The form's views keep the item they were bound to, and every change replaces the item by a
        // copy (binding a widget already sets its value), so the change goes to the item's current copy.
        val item = itemsHolder.value.firstOrNull { it.fact.id == attachedItem.fact.id } ?: attachedItem
        val measurements = item.fact.measurements.toMutableList()
        // Taken from the dataset's measurement metas: only date metas marked for auto fill.
        val autoDates = dataStateHolder.value.datasetWithDetails.measurementMetas
            .filter { it.isDate && it.shouldAutoFill }
        // Replace-by-id keeps a single measurement per id. A cleared widget (no choice checked,
        // unparsable number) reports a null value.
        measurements.removeAll { it.brameTorId == brameTor.id }
        measurements.add(
            FactMeasurementModel(null, brameTor.id, brameTor.order, value)
        )
        // Date measurements that fill themselves get today's date when still missing.
        for (dateMeta in autoDates) {
            // Example: editing A on a fact without auto date D adds D with today's date in the
            // system time zone; a D that exists, even with a null value, is left alone.
            if (measurements.firstOrNull { it.brameTorId == dateMeta.id } == null) {
                measurements.add(
                    FactMeasurementModel(
                        null, dateMeta.id, dateMeta.order,
                        FactMeasurementValue.DateValueModel(
                            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                        )
                    )
                )
            }
        }
        val updatedItem = item.copy(fact = item.fact.copy(measurements = measurements))
        // Replaces the current copy found above by equality; if itemsHolder changed in between and
        // holds no equal element, nothing is replaced.
        itemsHolder.update { list ->
            val index = list.indexOf(item)
            if (index != -1) list.toMutableList().apply { set(index, updatedItem) } else list
        }
        // Flags the fact even when the new value equals the old one; unlike
        // setMeasurementValueForAll, updatedAttributes is left as it is.
        modifiedPlotIds.value = modifiedPlotIds.value.toMutableMap().apply { put(item.fact.id, true) }
    }

    /**
     * Also decides at construction whether indexState gets its one slot.
     */
    fun hasMeasurements(): Boolean {
        return dataStateHolder.value.datasetWithDetails.measurementMetas.isNotEmpty()
    }

    /**
     * FactMeasurementValue.create gets the measurement's type and the raw string; the same false
     * and null arguments are passed in setMeasurementValueForAll.
     */
    fun setMeasurementRawValue(item: MeasurementItem, brameTor: BrameTorModel, rawValue: String) {
        setMeasurementValue(
            item, brameTor, FactMeasurementValue.create(brameTor.type, rawValue, false, null)
        )
    }

    /**
     * The dataset's id and name, read from the current data.
     */
    fun getDatasetInfo() = Pair(
        dataStateHolder.value.datasetWithDetails.dataset.id,
        dataStateHolder.value.datasetWithDetails.dataset.name
    )

    fun getTrialId(): Int = dataStateHolder.value.datasetWithDetails.dataset.trialId

    /** Width and height that photos of this dataset are resized to. */
    fun getSelectedDimensionPair(): Pair<Int, Int> = dataStateHolder.value.datasetWithDetails.dataset.let {
        Pair(it.imageResolutionWidth, it.imageResolutionHeight)
    }

    /** The help pictures of each measurement. */
    fun getMeasurementGroups() = dataStateHolder.value.brameTorIdToPictures

    /**
     * Same answer as canEdit, taken from the trial.
     */
    fun isDatasetEditable(): Boolean = canEdit()

    /**
     * addPlot can create an item without a plot when the added plot is not found, and such an item
     * is not linked.
     */
    fun isItemLinked(item: MeasurementItem): Boolean = item.plot != null

    /**
     * Returns -1 when no listed item has this fact id.
     */
    fun indexOf(item: MeasurementItem): Int {
        // By fact id: the views keep the copy they were bound to (see setMeasurementValue).
        return itemsHolder.value.indexOfFirst { it.fact.id == item.fact.id }
    }

    /**
     * Changes only the unit of a measurement that exists. With no measurement nothing is added;
     * with a null value the entry is kept with null. The entry moves to the end of the list either
     * way, and the fact is always flagged.
     */
    fun setMeasurementUnit(item: MeasurementItem, brameTor: BrameTorModel, unit: UnitModel?) {
        val current = itemsHolder.value.firstOrNull { it.fact.id == item.fact.id } ?: item
        val measurements = current.fact.measurements.toMutableList()
        val measurement = measurements.firstOrNull { it.brameTorId == brameTor.id }
        val updated = measurement?.copy(value = measurement.value?.withValueUnitId(unit?.id))
        measurements.removeAll { it.brameTorId == brameTor.id }
        if (updated != null) {
            measurements.add(updated)
        }
        val updatedItem = current.copy(fact = current.fact.copy(measurements = measurements))
        itemsHolder.update { list ->
            val index = list.indexOf(current)
            if (index != -1) list.toMutableList().apply { set(index, updatedItem) } else list
        }
        modifiedPlotIds.value = modifiedPlotIds.value.toMutableMap().apply { put(item.fact.id, true) }
    }

    /**
     * Null for any index outside the list, which init, getRowNumber and highlightAt rely on.
     */
    fun itemAt(index: Int): MeasurementItem? {
        return itemsHolder.value.getOrNull(index)
    }

    /**
     * Returns the first non-null comment among the extras in list order, or an empty string; it
     * reads the passed item, not the current copy in itemsHolder.
     */
    fun getComment(item: MeasurementItem): String {
        return item.extras.firstOrNull { it.comment != null }?.comment ?: ""
    }

    fun setExpanded(item: MeasurementItem, expanded: Boolean) {
        toggledItems.value = toggledItems.value.toMutableMap().apply { put(item, expanded) }
    }

    /**
     * An item with no entry counts as collapsed.
     */
    fun isToggled(item: MeasurementItem): Boolean {
        return toggledItems.value[item] ?: false
    }

    /**
     * Sets one raw value on every item and changes and flags only facts whose value differs,
     * appending "mes_" plus the measurement id to their updatedAttributes. Example: values "3",
     * "4" and none, set to "3": the second and third change.
     */
    fun setMeasurementValueForAll(brameTor: BrameTorModel, value: String) {
        itemsHolder.update { list ->
            val changedField = "mes_" + brameTor.id
            list.map { item ->
                val measurement = item.fact.measurements
                    .firstOrNull { it.brameTorId == brameTor.id }
                val measurements = item.fact.measurements.toMutableList()
                val changedFields = item.fact.updatedAttributes?.toMutableList() ?: mutableListOf()
                // A missing measurement or a null value always compares as different from the
                // input.
                val fact = if (measurement?.value?.value != value) {
                    measurements.removeAll { it.brameTorId == brameTor.id }
                    measurements.add(
                        FactMeasurementModel(
                            null, brameTor.id, brameTor.order,
                            FactMeasurementValue.create(brameTor.type, value, false, null)
                        )
                    )
                    changedFields.add(changedField)
                    modifiedPlotIds.value = modifiedPlotIds.value.toMutableMap().apply { put(item.fact.id, true) }
                    item.fact.copy(updatedAttributes = changedFields, measurements = measurements)
                } else {
                    item.fact
                }
                item.copy(fact = fact)
            }
        }
    }

    fun isHighlighted(item: MeasurementItem): Boolean {
        return highlightedItems.value[item] ?: false
    }

    /**
     * Reads the passed copy, not the current one. first() throws when the meta's id is not in
     * requiredDimensionsCombination; the result is null when the fact has no entry or the id is
     * not among the options.
     */
    fun getDimension(item: MeasurementItem, datasetDimensionMeta: DatasetDimensionMetaModel): DimensionModel? {
        val dimensionId = item.fact.dimensions
            .firstOrNull { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }?.dimensionId
            ?: return null
        return dataStateHolder.value.requiredDimensionsCombination
            .first { it.first.id == datasetDimensionMeta.id }
            .third.firstOrNull { it.id == dimensionId }
    }

    /**
     * Hidden items are recomputed only at the next setLoading(false); isVisible keeps its old
     * result until then.
     */
    fun setVisibility(visibility: Map<BrameTorModel, Boolean>) {
        visibilityMap.value = visibility
    }

    // Hands out a running number per fact, stable for the lifetime of this state.
    fun getRowNumber(index: Int): Int {
        // -1 for an index outside the list.
        val item = itemAt(index) ?: return -1
        val id = item.fact.id
        // A fact seen before keeps its number, so rows keep their numbers across insertion,
        // deletion and reordering.
        idIndexMap.value[id]?.let { return it }
        // Example: rows requested in order 0, 2, 1 get 1, 2 and 3 by first request, not by
        // position.
        val number = idCounter.updateAndGet { it + 1 }
        idIndexMap.update { it + Pair(id, number) }
        return number
    }

    fun setFilterText(text: String?) {
        filterText.value = text
    }

    fun getMeasurementValue(item: MeasurementItem, brameTor: BrameTorModel): FactMeasurementValue? {
        // Read from the item's current copy (see setMeasurementValue): a row bound again from the
        // list's older copy would otherwise show, and its widgets echo back, the values before the edit.
        val current = itemsHolder.value.firstOrNull { it.fact.id == item.fact.id } ?: item
        return current.fact.measurements.firstOrNull { it.brameTorId == brameTor.id }?.value
    }

    /**
     * Precondition: position must be within indexState's list, which has at most one slot.
     */
    fun setIndex(position: Int, value: Int) {
        val list = indexState.value.toMutableList()
        list[position] = value
        // Assigning a new list instead of changing the old one is what makes indexFlow emit.
        indexState.value = list
    }

    /**
     * Checks in priority order: an unsaved flag on the fact or any extra gives MODIFIED, a fully
     * synced fact and extras give UPLOADED, content gives SAVED, and everything else EMPTY.
     */
    fun getStatus(item: MeasurementItem): String {
        if (modifiedPlotIds.value[item.fact.id] == true) {
            return stringProvider.getString(MessageKey.MODIFIED)
        }
        if (item.extras.any { modifiedFactIds.value[it.id] == true }) {
            return stringProvider.getString(MessageKey.MODIFIED)
        }
        if (item.fact.state == SyncState.SYNCED && item.extras.all { it.state == SyncState.SYNCED }) {
            return stringProvider.getString(MessageKey.UPLOADED)
        }
        // A measurement counts as content only when its value text is non-blank.
        if (!(item.fact.state == SyncState.DRAFT && item.fact.measurements.isEmpty()) &&
            item.fact.measurements.any { it.value?.value?.isBlank() == false }
        ) {
            return stringProvider.getString(MessageKey.SAVED)
        }
        // Example: a DRAFT fact whose only measurement is "" and a DRAFT extra with a comment is
        // SAVED here; without the comment or a file it is EMPTY.
        if (item.extras.any { extra ->
                extra.state != SyncState.DRAFT ||
                    !extra.comment.isNullOrBlank() ||
                    !extra.filename.isNullOrBlank()
            }
        ) {
            return stringProvider.getString(MessageKey.SAVED)
        }
        return stringProvider.getString(MessageKey.EMPTY)
    }

    /**
     * true empties the completed sets and false recomputes them from the current items and
     * visibility. Calls should come as true, then false, because collectCompleted only adds.
     */
    fun setLoading(value: Boolean) {
        loading.value = value
        if (value) {
            resetCompleted()
            return
        }
        collectCompleted()
    }

    /**
     * Builds a row's labels: an optional "ref: " label for the plot's reference dimension, then
     * one label per site or replication dimension of the fact, in the fact's entry order.
     */
    fun getDimensionLabels(item: MeasurementItem): List<String> {
        val labels = mutableListOf<String>()
        val referenceDimensionId = item.plot?.referenceDimensionId
        val reference = if (referenceDimensionId != null) {
            // Searches every required meta's options for the reference id and takes the first meta
            // that has it, together with that meta's limit for the id, if any.
            dataStateHolder.value.requiredDimensionsCombination.firstNotNullOfOrNull { (datasetDimensionMeta, _, values) ->
                val index = values.indexOfFirst { it.id == referenceDimensionId }
                if (index != -1) {
                    Pair(
                        datasetDimensionMeta.limits.firstOrNull { it.dimensionId == referenceDimensionId },
                        values[index]
                    )
                } else {
                    null
                }
            }
        } else {
            null
        }
        if (reference != null) {
            val label = reference.first?.nameOverride
            // Example: reference option "North" with limit override "N" gives "ref: N"; a blank or
            // missing override gives "ref: North".
            val text = if (label != null && !label.isBlank()) reference.first!!.nameOverride else reference.second.name
            labels.add("ref: $text")
        }
        val siteDimensions = dataStateHolder.value.requiredDimensionsCombination
            .filter { it.second.isSite || it.second.isReplication }
        // associateWith keys by entry, so equal duplicate entries produce a single label.
        val dimensionsByEntry = item.fact.dimensions.associateWith { entry ->
            siteDimensions.firstOrNull { it.second.id == entry.dimensionMetaId }
        }
        for ((entry, dimension) in dimensionsByEntry) {
            if (dimension != null) {
                val label = dimension.first.limits.firstOrNull { it.dimensionId == entry.dimensionId }?.nameOverride
                val value = dimension.third.firstOrNull { it.id == entry.dimensionId }
                // An entry with neither a non-blank override nor a matching option adds no label.
                if (label != null && !label.isBlank()) {
                    labels.add(label)
                } else if (value != null) {
                    labels.add(value.name)
                }
            }
        }
        return labels
    }

    fun canEdit(): Boolean {
        return dataStateHolder.value.trial.canEdit
    }

    /**
     * No plot gives the data point title; a plot with an empty name falls back to its number.
     */
    fun getTitle(item: MeasurementItem): String {
        val plot = item.plot ?: return stringProvider.getString(MessageKey.DATA_POINT)
        if (plot.name.length > 0) {
            return stringProvider.getString(MessageKey.PLOT_WITH_NAME, listOf(plot.name))
        }
        return stringProvider.getString(MessageKey.PLOT_WITH_NUMBER, listOf(plot.number.toString()))
    }

    /**
     * Returns the current snapshot; edits in this class replace the list instead of changing it.
     */
    fun getItems(): List<MeasurementItem> {
        return itemsHolder.value
    }

    /**
     * An item with no entry becomes false, not true: get returns null and the elvis gives false.
     */
    fun toggle(item: MeasurementItem) {
        toggledItems.value = toggledItems.value.toMutableMap().apply { put(item, get(item)?.not() ?: false) }
    }

    /**
     * Throws for an index outside requiredDimensionsCombination.
     */
    fun getDimensionMetaModel(index: Int): DimensionMetaModel {
        return dataStateHolder.value.requiredDimensionsCombination[index].second
    }

    fun findBrameTor(id: Int): BrameTorModel? {
        return dataStateHolder.value.datasetWithDetails.measurementMetas.firstOrNull { it.id == id }
    }

    /**
     * Includes dimensions added by addDimensionValue, like the choices below.
     */
    fun getMeasurementDimensions() = dataStateHolder.value.brameTorIdToDimensionMeta

    fun getMeasurementOptions() = dataStateHolder.value.brameTorIdToChoices

    fun getBrameTorList(): List<BrameTorModel> {
        return dataStateHolder.value.datasetWithDetails.measurementMetas
    }

    /**
     * Reads the current copy by fact id and returns an empty string when the measurement or its
     * value is missing.
     */
    fun getMeasurementText(item: MeasurementItem, brameTor: BrameTorModel): String {
        val current = itemsHolder.value.firstOrNull { it.fact.id == item.fact.id } ?: item
        return current.fact.measurements
            .firstOrNull { it.brameTorId == brameTor.id }?.value?.value ?: ""
    }

    /**
     * Matches by equality with the passed copy, unlike indexOf, so a stale copy gives -1, as does
     * the last item.
     */
    fun nextIndexOf(item: MeasurementItem): Int {
        val index = itemsHolder.value.indexOf(item)
        if (index != -1 && index != itemsHolder.value.size - 1) {
            return index + 1
        }
        return -1
    }

    fun getPrecision(): Int {
        return dataStateHolder.value.trial.requiredLocationAccuracy
    }

    /**
     * Null when the value has no unit id or the id is not in the map built at construction.
     */
    fun getUnitOf(value: FactMeasurementValue): UnitModel? {
        return value.valueUnitId?.let { valuesById[it] }
    }

    /**
     * Empty when the measurement has no unit or its unit id is not in the construction-time maps;
     * see the example at valuesByGroup.
     */
    fun getUnitOptions(brameTor: BrameTorModel): List<UnitModel> {
        if (brameTor.unitId != null) {
            return valuesByGroup[valueGroupById[brameTor.unitId]] ?: emptyList()
        }
        return emptyList()
    }

    /**
     * The item must be both undismissed by collectCompleted and pass the plot-name filter.
     */
    fun isVisible(item: MeasurementItem): Boolean {
        return !dismissedItems.value.contains(item) && matchesFilter(item)
    }

    /**
     * Any positive accuracy requirement makes a location required; zero or less does not.
     */
    fun isGpsRequired(): Boolean {
        return dataStateHolder.value.trial.requiredLocationAccuracy > 0
    }

    fun hasLocation(item: MeasurementItem): Boolean {
        return item.fact.latitude != null && item.fact.longitude != null
    }

    /**
     * Creates a fact for a newly added plot from the chosen dimension ids and appends it as a new
     * item with one fresh extra. The plot is looked up by addedPlotId on the scope, and onFinished
     * follows on the main dispatcher.
     */
    fun addPlot(
        dimensionIds: List<String?>,
        plotName: String?,
        plotCode: String?,
        addedPlotId: String,
        onFinished: () -> Unit
    ) {
        // Keyed by the linked master meta's order; LinkedHashMap keeps the order of the required
        // metas.
        val dimensionsByPosition = LinkedHashMap<Int, String>()
        // Index i of dimensionIds pairs with index i of both the required combination and the
        // master list; null or blank ids and positions without a master entry are skipped.
        dataStateHolder.value.requiredDimensionsCombination.forEachIndexed { index, _ ->
            val linked = dataStateHolder.value.masterDatasetWithDetails?.datasetDimensionMetaToDimensionMetas?.getOrNull(index)
            if (linked != null) {
                val dimensionId = dimensionIds.getOrNull(index)
                if (dimensionId != null && !dimensionId.isBlank()) {
                    dimensionsByPosition[linked.first.order] = dimensionId
                }
            }
        }
        // Master order to dimension meta id; with no master dataset both maps are empty, so no
        // chosen dimension reaches the fact.
        val dimensionMetaIds = dataStateHolder.value.masterDatasetWithDetails?.datasetDimensionMetaToDimensionMetas
            ?.associate { Pair(it.first.order, it.second.id) }
            ?: emptyMap()
        scope.launch {
            // Fetches the trial's plots with this order mapping and picks the added one; when none
            // has addedPlotId, the item gets no plot.
            val plot = plotStore.listAnalyticsById(dataStateHolder.value.trial.id, 0, dimensionMetaIds, null).firstOrNull { it.id == addedPlotId }
            // The plot's own dimensions (a variety created with it) win over the chosen ones.
            val dimensions = dimensionsByPosition.mapNotNull { (position, dimensionId) ->
                dimensionMetaIds[position]?.takeIf { id -> plot?.dimensions?.none { it.dimensionMetaId == id } ?: true }
                    ?.let { EntryDimensionModel(position, it, dimensionId) }
            }
            // Example: order 2 chosen as "v1" with master meta 7 is dropped when the plot already
            // carries meta 7 and kept when it does not.
            val fact = createFact(uuidProvider, dataStateHolder.value.datasetWithDetails.dataset.id, plot, plotName, dimensions)
            // A dimension created with the plot (plotCode, its id) joins its meta's options, where the row's
            // spinner looks the fact's dimension up.
            plot?.dimensions?.firstOrNull { it.dimensionId == plotCode }?.let { entry ->
                val created = dimensionStore.listSyncPage(listOf(entry.dimensionId), entry.dimensionMetaId).filterIsInstance<DimensionModel>()
                // Each fetched DimensionModel is added by its own update; other result types are
                // ignored.
                created.forEach { dimension -> dataStateHolder.update { it.copy(requiredDimensionsCombination = addDimension(dimension, it.requiredDimensionsCombination)) } }
            }
            val newItem = MeasurementItem(fact, plot, listOf(createExtra(fact)), true, true)
            // Appended at the end without any modified flag, so saveItem writes it only after an
            // edit flags it.
            itemsHolder.update { it + newItem }
            // onFinished always runs on the main thread, whatever dispatcher the scope uses.
            withContext(Dispatchers.Main) {
                onFinished()
            }
        }
    }

    /**
     * Ids and exclusions are captured before the launch; the stores are then read on the scope.
     * Only state, updatedAttributes and measurements of facts, and state, updatedAttributes and
     * isUploaded of extras, are copied into the local items.
     */
    fun refreshSyncState(onFinish: () -> Unit) {
        val factIds = itemsHolder.value.map { it.fact.id }
        val extraIds = itemsHolder.value.flatMap { it.extras }.map { it.id }
        val dataset = dataStateHolder.value.datasetWithDetails
        val dimensionTriples = dataStateHolder.value.requiredDimensionsCombination
        val linkedDimensionIds = dataStateHolder.value.masterDatasetWithDetails?.datasetDimensionMetaToDimensionMetas?.map { it.second.id } ?: emptyList()
        // Excludes replication metas that are not also site metas and are not linked to the master
        // dataset; the fact query receives this list.
        val excludedDimensions = dimensionTriples.mapNotNull { triple ->
            if (triple.second.isReplication && !triple.second.isSite && !linkedDimensionIds.contains(triple.second.id)) {
                triple.second
            } else {
                null
            }
        }
        scope.launch {
            val facts = factStore.queryStorageByIds(factIds, dataset, excludedDimensions).filterIsInstance<FactModel>().associateBy { it.id }
            // Extras are queried by fact id, then narrowed to the extra ids this state held before
            // the launch.
            val extras = extraStore.listQueueByIds(factIds).filterIsInstance<ExtraModel>().filter { it.id in extraIds }.associateBy { it.id }
            // Maps itemsHolder as it is inside the launch; items whose fact or extra was not found
            // keep their local values.
            val updatedItems = itemsHolder.value.map { item ->
                val stored = facts[item.fact.id]
                val fact = if (stored == null) {
                    item.fact
                } else {
                    // The stored measurement list replaces the local one whole.
                    item.fact.copy(
                        updatedAttributes = stored.updatedAttributes,
                        state = stored.state,
                        measurements = stored.measurements
                    )
                }
                val updatedExtras = item.extras.map { extra ->
                    val storedExtra = extras[extra.id]
                    if (storedExtra != null) {
                        extra.copy(
                            updatedAttributes = storedExtra.updatedAttributes,
                            state = storedExtra.state,
                            isUploaded = storedExtra.isUploaded
                        )
                    } else {
                        extra
                    }
                }
                // Unchanged items keep their instance, so maps and sets keyed by item (toggled,
                // highlighted, dismissed) still find them.
                if (item.fact != fact || item.extras != updatedExtras) {
                    item.copy(fact = fact, extras = updatedExtras)
                } else {
                    item
                }
            }
            // The new list and the callback are applied together on the main dispatcher.
            withContext(Dispatchers.Main) {
                itemsHolder.value = updatedItems
                onFinish()
            }
        }
    }

    /**
     * Copies the fact with new ids, timestamps and DRAFT state but no measurements, keeps its
     * dimensions and plot, gives it one fresh extra, and inserts the copy right after the
     * original.
     */
    fun duplicate(item: MeasurementItem): MeasurementItem {
        val fact = item.fact.copy(
            id = uuidProvider.newUuid(),
            timestamp = Clock.System.now(),
            createdTimestamp = Clock.System.now(),
            state = SyncState.DRAFT,
            historyId = uuidProvider.newUuid(),
            measurements = emptyList()
        )
        val newItem = MeasurementItem(fact, item.plot, listOf(createExtra(fact)), true, true)
        // Matches by equality; when the item is not listed, the copy goes to position 0.
        val index = itemsHolder.value.indexOf(item)
        val list = itemsHolder.value.toMutableList()
        list.add(index + 1, newItem)
        // The copy has no modified flag, so it is not written until edited.
        itemsHolder.value = list
        return newItem
    }

    fun save(item: MeasurementItem, location: FactLocationModel?, onFinished: () -> Unit) {
        // As in setMeasurementValue: the view's item may be an older copy; the current one is saved,
        // and none once the item is deleted (not listed any more).
        val current = itemsHolder.value.firstOrNull { it.fact.id == item.fact.id }
        scope.launch {
            if (current != null) saveItem(current, location)
            withContext(Dispatchers.Main) {
                onFinished()
            }
        }
    }

    /**
     * Both the data's flag and the dataset's flag must allow adding.
     */
    fun canAddPlot(): Boolean {
        return dataStateHolder.value.canAddFact && dataStateHolder.value.datasetWithDetails.dataset.canAddFact
    }

    /**
     * Saves the items one by one in list order, as read when the loop starts; onFinished runs
     * after the last write.
     */
    fun saveAll(location: FactLocationModel?, onFinished: () -> Unit) {
        scope.launch {
            for (item in itemsHolder.value) {
                saveItem(item, location)
            }
            withContext(Dispatchers.Main) {
                onFinished()
            }
        }
    }

    fun canSave(item: MeasurementItem): Boolean {
        return true
    }

    /**
     * A fact with no measurements counts as complete; otherwise every value must report
     * isComplete, a null value counting as incomplete, and no extra may be deleted.
     */
    fun isComplete(item: MeasurementItem): Boolean {
        if (canSave(item) && item.fact.measurements.all { it.value?.isComplete == true }) {
            if (item.extras.isNotEmpty()) {
                return item.extras.all { !it.isDeleted }
            }
            return true
        }
        return false
    }

    /**
     * Out-of-range indexes are ignored.
     */
    fun highlightAt(index: Int) {
        val item = itemAt(index) ?: return
        setHighlighted(item, true)
    }

    fun canUsePlotLocation(item: MeasurementItem): Boolean {
        // The plot location is usable only when the plot has coordinates; PlotModel carries none,
        // so it never is.
        return false
    }

    /**
     * Sets the dimension on the item first, then adds it to the options of every required meta
     * with the same dimensionMetaId.
     */
    fun replaceDimension(item: MeasurementItem, datasetDimensionMeta: DatasetDimensionMetaModel, dimension: DimensionModel) {
        setDimension(item, datasetDimensionMeta, dimension.id)
        dataStateHolder.update { data ->
            val dimensions = data.requiredDimensionsCombination.map { triple ->
                val (dimensionMeta, _, values) = triple
                if (dimensionMeta.dimensionMetaId == dimension.dimensionMetaId) {
                    // The new dimension joins the meta's options, where the row's spinner looks up the
                    // fact's dimension (set at the meta's order replaced an option, or threw past the end).
                    triple.copy(third = values.toMutableList().apply { add(dimension) })
                } else {
                    triple
                }
            }
            data.copy(requiredDimensionsCombination = dimensions)
        }
    }

    /**
     * The single-item form of setDimensionForAll, with the same replace, flag and
     * updatedAttributes rules for the fact and each extra.
     */
    fun setDimension(item: MeasurementItem, datasetDimensionMeta: DatasetDimensionMetaModel, value: String) {
        val entry = EntryDimensionModel(datasetDimensionMeta.order, datasetDimensionMeta.dimensionMetaId, value)
        val changedField = "dim_" + datasetDimensionMeta.dimensionMetaId
        // Reads the passed copy, not the current one in itemsHolder.
        val current = item.fact.dimensions.firstOrNull { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }
        val dimensions = item.fact.dimensions.toMutableList()
        val changedFields = item.fact.updatedAttributes?.toMutableList() ?: mutableListOf()
        val fact = if (current?.dimensionId != value) {
            dimensions.removeAll { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }
            dimensions.add(entry)
            changedFields.add(changedField)
            modifiedPlotIds.value = modifiedPlotIds.value.toMutableMap().apply { put(item.fact.id, true) }
            item.fact.copy(updatedAttributes = changedFields, dimensions = dimensions)
        } else {
            item.fact
        }
        val extras = item.extras.map { extra ->
            val currentExtra = extra.dimensions
                .firstOrNull { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }
            val extraDimensions = extra.dimensions.toMutableList()
            val extraChangedFields = extra.updatedAttributes?.toMutableList() ?: mutableListOf()
            if (currentExtra?.dimensionId != value) {
                extraDimensions.removeAll { it.dimensionMetaId == datasetDimensionMeta.dimensionMetaId }
                extraDimensions.add(entry)
                extraChangedFields.add(changedField)
                modifiedFactIds.value = modifiedFactIds.value.toMutableMap().apply { put(extra.id, true) }
                extra.copy(updatedAttributes = extraChangedFields, dimensions = extraDimensions)
            } else {
                extra
            }
        }
        val updatedItem = item.copy(fact = fact, extras = extras)
        // Replaces by equality with the passed copy; when that copy is no longer listed, the list
        // stays as it is.
        itemsHolder.update { list ->
            val index = list.indexOf(item)
            if (index != -1) list.toMutableList().apply { set(index, updatedItem) } else list
        }
    }

    /**
     * Deletes one extra by id from the first item that has it. A secondary extra of an item with
     * several is written as deleted and then removed on the scope; a main or only extra is kept
     * and only loses its file, right away.
     */
    fun deleteExtra(extraId: String, onFinished: () -> Unit) {
        // After the first item holding the extra, later items are skipped.
        var searching = true
        // When no item holds extraId, nothing changes and onFinished is not called.
        for (item in itemsHolder.value) {
            if (!searching) {
                continue
            }
            val extra = item.extras.firstOrNull { it.id == extraId } ?: continue
            if (extra != item.mainExtra && item.extras.size > 1) {
                val remaining = item.extras.toMutableList()
                remaining.remove(extra)
                scope.launch {
                    // The deleted copy is written before the list changes, so if the write fails
                    // the extra stays listed.
                    storageHandler.saveHistory(extra.copy(isDeleted = true))
                    // itemsHolder is read again after the write and the item is found by fact id,
                    // because the list may have been replaced in the meantime.
                    val list = itemsHolder.value.toMutableList()
                    val index = list.indexOfFirst { it.fact.id == item.fact.id }
                    if (index != -1) list[index] = list[index].copy(extras = list[index].extras.filter { it.id != extraId })
                    itemsHolder.value = list
                    withContext(Dispatchers.Main) {
                        onFinished()
                    }
                }
            } else {
                // The main or only extra is kept; only its file is dropped.
                val extras = item.extras.toMutableList()
                // Clears both filename and isUploaded and flags the extra below, so the next save
                // writes the change.
                extras[extras.indexOf(extra)] = extra.copy(filename = null, isUploaded = false)
                val list = itemsHolder.value.toMutableList()
                // indexOf matches because item was taken from this same list in the loop.
                list[list.indexOf(item)] = item.copy(extras = extras)
                itemsHolder.value = list
                modifiedFactIds.value = modifiedFactIds.value.toMutableMap().apply { put(extraId, true) }
                // In this branch onFinished runs at once on the calling thread, not through the
                // main dispatcher.
                onFinished()
            }
            searching = false
        }
    }

    fun deleteItem(item: MeasurementItem) {
        // Deletion of the fact and all its extras is handed to the ChangeSink. The item is then
        // removed from the list by equality.
        factDeleteHandler.onChanged(listOf(item.fact), item.extras)
        // The removed fact's and extras' flags stay in the modification maps.
        val list = itemsHolder.value.toMutableList()
        list.remove(item)
        itemsHolder.value = list
    }
}
