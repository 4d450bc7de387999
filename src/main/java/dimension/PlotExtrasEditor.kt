/*
 * Holds the editing state for the extras of one dataset on a dimension selection screen. That
 * state is a list of extras, a dirty flag per extra id and an override value per dataset dimension
 * meta, each kept in a MutableStateFlow. Lookups and counts read the screen data model's dimension
 * mappings, and the values set through setDimensionValue are passed into the store queries. Edits
 * go through replaceExtraAt, which marks the extra dirty; saveChanges later writes dirty extras
 * through the DataStore and clears their flags. applySelectedDimensions loads the list and always
 * leaves at least one extra, which findNamedExtra needs, and callbacks run on Dispatchers.Main.
 */
package dimension

import app.core.IdGenerator
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.StorageDao
import app.models.DatasetDimensionMetaModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.ExtraModel
import app.models.SyncState
import kotlinx.datetime.Clock
import store.DataStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlotExtrasEditor(
    private val plotStore: AnalyticsDao,
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    private val extraStorageHandler: DataStore,
    private val uuidProvider: IdGenerator,
    private val data: DimensionSelectionScreenDataModel,
    private val fallbackNames: List<String>?,
    private val previousSelectionForDatasetDimensionMeta: Map<Int, String>,
    dispatcher: CoroutineDispatcher
) {
    private val dispatcher: CoroutineDispatcher = dispatcher
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope or the other launches in
     * it.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    // ---- constructor-derived properties ----

    private val dimensionMetaByDatasetDimensionMetaId: Map<Int, DimensionMetaModel> = let {
        // Keyed by the dataset dimension meta id (first of each triple); if ids repeat, associate
        // keeps the last mapping.
        val mappings = data.datasetWithDetails.datasetDimensionMetaToDimensionMetas
        mappings.associate { mapping ->
            Pair<Int, DimensionMetaModel>(
                mapping.first.id,
                mapping.second
            )
        }
    }

    /**
     * Same keys as above, but the value is the dataset dimension meta itself, so override keys can
     * be turned into dimensionMetaId in getDimensionValueMap.
     */
    private val datasetDimensionMetaById: Map<Int, DatasetDimensionMetaModel> = let {
        val mappings = data.datasetWithDetails.datasetDimensionMetaToDimensionMetas
        mappings.associate { mapping ->
            Pair<Int, DatasetDimensionMetaModel>(
                mapping.first.id,
                mapping.first
            )
        }
    }

    // ---- mutable state flows ----

    private val extrasState: MutableStateFlow<List<ExtraModel>> = MutableStateFlow(listOf<ExtraModel>())
    /**
     * True means the extra has edits that saveChanges has not written yet. Entries are set to
     * false after a save and are never removed.
     */
    private val extraDirtyFlags: MutableStateFlow<Map<String, Boolean>> = MutableStateFlow(mapOf<String, Boolean>())
    /**
     * Keyed by dataset dimension meta id. Every reader treats a null value like a missing key. An
     * empty string is skipped by buildSelectedValues but counts as set in computeOptionCount.
     */
    private val dimensionOverrides: MutableStateFlow<Map<Int, String?>> = MutableStateFlow(mapOf<Int, String?>())

    // ---- private helpers ----

    private fun replaceExtraAt(index: Int, extra: ExtraModel) {
        // A new list is assigned instead of mutating in place, so the StateFlow sees a changed
        // value. An index of -1 throws IndexOutOfBoundsException.
        val list = extrasState.value.toMutableList()
        list[index] = extra
        extrasState.value = list
        val flagsMut = extraDirtyFlags.value.toMutableMap<String, Boolean>()
        flagsMut.put(extra.id, true)
        extraDirtyFlags.value = flagsMut
    }

    private fun createExtra(): ExtraModel {
        // Two separate Clock calls, so the two timestamps can differ slightly. No filename and
        // isCreatedLocally true make the new extra a candidate for findOrCreateEmptyExtra.
        return ExtraModel(
            id = uuidProvider.newUuid(),
            timestamp = Clock.System.now(),
            createdTimestamp = Clock.System.now(),
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            filename = null,
            null,
            comment = null,
            state = SyncState.DRAFT,
            isCreatedLocally = true,
            isDeleted = false,
            isUploaded = false,
            uuidProvider.newUuid(),
            null,
            null,
            datasetId = data.datasetWithDetails.dataset.id,
            null,
            null,
            dimensions = listOf()
        )
    }

    private fun findNamedExtra(): ExtraModel {
        // Picks the newest extra with a non-blank comment. For example, with A(t=1, "x") and
        // B(t=2, ""), A is returned because B's comment is blank. With no commented extra it falls
        // back to the first one, and first() throws NoSuchElementException on an empty list.
        val named = extrasState.value.sortedByDescending { it.timestamp }.firstOrNull { extra ->
            extra.comment?.isNotBlank() == true
        }
        if (named != null) return named
        return extrasState.value.first()
    }

    private fun findOrCreateEmptyExtra(): ExtraModel {
        // Reuses the first local extra without a filename. The extra created here is added without
        // a dirty flag; the caller's replaceExtraAt sets it.
        val existing = extrasState.value.find { extra ->
            extra.isCreatedLocally && extra.filename == null
        }
        if (existing != null) return existing
        val created = createExtra()
        val list = extrasState.value.toMutableList()
        list.add(created)
        extrasState.value = list
        return created
    }

    private fun computeOptionCount(
        dimension: DatasetDimensionMetaModel,
        dimensionCounts: Map<String, Int>,
        dimensionName: String
    ): Int {
        // A required dimension counts only the entry for this name (0 if absent); any other
        // dimension sums every count.
        val namedCount = if (dimension.isRequired) {
            dimensionCounts[dimensionName] ?: 0
        } else {
            dimensionCounts.values.sum()
        }
        // The floor of 1 keeps a zero count from wiping out the product. Each other dimension
        // without a non-null override then multiplies in its required count. For example, base 0→1
        // with others {5:2, 7:3} and 7 overridden gives 2. Int multiplication wraps on overflow.
        var product = maxOf(1, namedCount)
        val overrides = dimensionOverrides.value
        val trialDimensionCounts = data.requiredDimensionCountPerDatasetDimensionMetaId
        for (entry in trialDimensionCounts.entries) {
            val trialDimId = entry.key
            if (trialDimId == dimension.id) continue
            if (overrides[trialDimId] != null) continue
            product *= entry.value
        }
        return product
    }

    private fun buildSelectedValues(dimension: DatasetDimensionMetaModel): Map<String, Int> {
        val overrides = dimensionOverrides.value
        // Leaves out the dimension being asked about and any null or empty overrides.
        val overrideEntries = overrides
            .filter { entry -> !entry.value.isNullOrEmpty() && entry.key != dimension.id }
            .toList()
        val selectedIds: MutableMap<Int, String> = mutableMapOf()
        overrideEntries.forEach lambda@{ entry ->
            val dimensionMeta = dimensionMetaByDatasetDimensionMetaId[entry.first] ?: return@lambda
            // An override is dropped if its meta or its order is unknown. Entries are keyed by
            // order value, so two overrides sharing an order keep the later one.
            if (!data.plotDimensionMetaIdToOrder.containsKey(dimensionMeta.id)) return@lambda
            selectedIds.put(data.plotDimensionMetaIdToOrder[dimensionMeta.id]!!, entry.second!!)
        }
        return plotStore.mapAnalytics(data.trial.id, dimension, selectedIds) as Map<String, Int>
    }

    // ---- public API ----

    fun getDimensionValueMap(dimension: DatasetDimensionMetaModel): Map<String, Int> {
        val mappings = data.datasetWithDetails.datasetDimensionMetaToDimensionMetas
        // Each mapping's dimensionMetaId is paired with its order from plotDimensionMetaIdToOrder;
        // mappings without an order are left out.
        val selectedIds = mappings.mapNotNull { mapping ->
            val valueId = data.plotDimensionMetaIdToOrder[mapping.second.id]
            if (valueId != null) Pair(mapping.first.dimensionMetaId, valueId) else null
        }.toMap()
        val overrides = dimensionOverrides.value.filterValues { it != null }
        // Null overrides and override keys with no known dataset dimension meta are dropped; the
        // rest are keyed by dimensionMetaId.
        val overrideValues = overrides.mapNotNull { entry ->
            val meta = datasetDimensionMetaById[entry.key]
            if (meta != null) Pair(meta.dimensionMetaId, entry.value!!) else null
        }.toMap()
        return factStore.mapStorageFiltered(data.datasetWithDetails, dimension, overrideValues, selectedIds) as Map<String, Int>
    }

    fun getSortedOptions(dimension: DatasetDimensionMetaModel): List<DimensionModel> {
        val mappings = data.datasetWithDetails.datasetDimensionMetaToDimensionMetas
        val mapping = mappings.firstOrNull { mapping ->
            mapping.first.id == dimension.id
        }
        // Options are sorted by name; an unknown dimension gives an empty list.
        return mapping?.third?.sortedBy { model: DimensionModel -> model.name } ?: listOf()
    }

    fun getDimensionName(dimension: DatasetDimensionMetaModel): String {
        val mappings = data.datasetWithDetails.datasetDimensionMetaToDimensionMetas
        val mapping = mappings.firstOrNull { mapping ->
            mapping.first.id == dimension.id
        }
        // An unknown dimension gives an empty string.
        return mapping?.second?.name ?: ""
    }

    /**
     * The dataset's image resolution (width, height), which the photo capture is given.
     */
    fun getDefaultSelection(): Pair<Int, Int> {
        val dataset = data.datasetWithDetails.dataset
        return Pair(dataset.imageResolutionWidth, dataset.imageResolutionHeight)
    }

    fun getExtras(): List<ExtraModel> {
        return extrasState.value
    }

    fun getDimensionNames(): Map<DatasetDimensionMetaModel, String?> {
        val result: MutableMap<DatasetDimensionMetaModel, String?> = mutableMapOf()
        val mappings = data.datasetWithDetails.datasetDimensionMetaToDimensionMetas
        val metas = mappings.map { it.first }
        // Iterates by index so that fallbackNames lines up by position with the mappings.
        for (index in metas.indices) {
            val meta = metas[index]
            // The override comes first, then the previous selection, then the fallback at the same
            // position; the value is null if none is set.
            val value = dimensionOverrides.value[meta.id]
                ?: previousSelectionForDatasetDimensionMeta[meta.id]
                ?: fallbackNames?.getOrNull(index)
            result.put(meta, value)
        }
        return result
    }

    fun getCurrentName(): String {
        val namedExtra = findNamedExtra()
        return namedExtra.comment ?: ""
    }

    fun countExtras(): Int {
        val scheduled = data.scheduledObservations
        // When scheduled observations exist, only those for this dataset are counted, which can be
        // 0; otherwise the count is the number of measurement metas.
        if (scheduled.isNotEmpty()) {
            return scheduled.count { obs -> obs.datasetId == data.datasetWithDetails.dataset.id }
        }
        return data.datasetWithDetails.measurementMetas.size
    }

    fun isLocked(): Boolean {
        return data.trial.isPreviewState()
    }

    fun isEditable(): Boolean {
        return data.trial.canEdit
    }

    fun setDimensionValue(dimension: DatasetDimensionMetaModel, value: String?) {
        // Null is stored rather than removed; the readers treat it as unset.
        val map = dimensionOverrides.value.toMutableMap()
        map.put(dimension.id, value)
        dimensionOverrides.value = map
    }

    fun updateComment(comment: String) {
        // When no extra has a comment, the comment goes onto the first extra. It is saved at once,
        // unlike updateFilename.
        val namedExtra = findNamedExtra()
        val updated = namedExtra.copy(comment = comment)
        val index = extrasState.value.indexOf(namedExtra)
        replaceExtraAt(index, updated)
        saveChanges { }
    }

    fun updateFilename(filename: String) {
        // Not saved here; the extra stays dirty until the next saveChanges.
        val extra = findOrCreateEmptyExtra()
        val updated = extra.copy(filename = filename)
        val index = extrasState.value.indexOf(extra)
        replaceExtraAt(index, updated)
    }

    /**
     * Maps every dimension value id to the number of option combinations it has for the given dimension.
     */
    fun collectDimensionValues(dimension: DatasetDimensionMetaModel): Map<String, Int> {
        // The store's map from buildSelectedValues becomes the dimensionCounts passed to
        // computeOptionCount.
        val optionCounts = buildSelectedValues(dimension)
        val mappings = data.datasetWithDetails.datasetDimensionMetaToDimensionMetas
        // Options from every mapping are merged into one map; a model id found in more than one
        // mapping keeps the count from the last.
        val perMapping = mappings.map { mapping ->
            mapping.third.associate { model ->
                Pair(model.id, computeOptionCount(dimension, optionCounts, model.id))
            }
        }
        val entries = perMapping.flatMap { it.entries }
        return entries.associate { entry -> Pair(entry.key, entry.value) }
    }

    fun applySelectedDimensions(selectedDimensionIds: List<String>, onFinished: () -> Unit) {
        scope.launch {
            // Duplicates are removed before querying, and an empty selection skips the store. A
            // dimension without a selection comes as null from the Java screen; the store drops it as
            // an empty id.
            val distinctIds = selectedDimensionIds.map { (it as String?) ?: "" }.distinct()
            val matches: MutableList<ExtraModel>
            if (distinctIds.isEmpty()) {
                matches = mutableListOf()
            } else {
                val datasetId = data.datasetWithDetails.dataset.id
                matches = (extraStore.listQueueFiltered(datasetId, distinctIds) as List<ExtraModel>).toMutableList()
            }
            // Always leaves at least one extra, so findNamedExtra can be called after loading.
            if (matches.isEmpty()) {
                matches.add(createExtra())
            }

            // The list is swapped on Main before the callback, so onFinished sees the loaded
            // extras.
            withContext(Dispatchers.Main) {
                extrasState.value = matches
                onFinished()
            }
        }
    }

    fun removeExtra(extraId: String, onFinished: () -> Unit) {
        val index = extrasState.value.indexOfFirst { it.id == extraId }
        // An unknown id returns without calling onFinished.
        if (index == -1) return
        val extra = extrasState.value[index]
        val namedExtra = findNamedExtra()
        // Only a non-named extra in a list of more than one is removed and saved with isDeleted.
        // The named or only extra is kept, set isUploaded false and saved through saveChanges. The
        // removed extra's dirty flag stays, but saveChanges skips it because the id is no longer
        // in the list.
        if (extra != namedExtra && extrasState.value.size > 1) {
            val list = extrasState.value.toMutableList()
            list.remove(extra)
            extrasState.value = list
            scope.launch {
                val deleted = extra.copy(isDeleted = true)
                extraStorageHandler.saveHistory(deleted)
                withContext(Dispatchers.Main) {
                    onFinished()
                }
            }
        } else {
            val updated = extra.copy(isUploaded = false)
            replaceExtraAt(index, updated)
            saveChanges { onFinished() }
        }
    }

    fun saveChanges(onFinished: () -> Unit) {
        val trial = data.trial
        // In preview state nothing is written, and the callback runs at once on the caller's
        // thread.
        val locked = trial.isPreviewState()
        if (locked) {
            onFinished()
            return
        }
        scope.launch {
            // Takes a snapshot of the dirty ids; edits made during the save are picked up by the
            // next call.
            val dirtyIds = extraDirtyFlags.value
                .filterValues { it }
                .toList()
                .map { it.first }
            dirtyIds.forEach { extraId ->
                val index = extrasState.value.indexOfFirst { it.id == extraId }
                if (index != -1) {
                    val extra = extrasState.value[index]
                    extraStorageHandler.saveHistory(extra)
                    // The flag is cleared only if the same instance still sits at that index. An
                    // edit made while saving replaces it, which keeps the extra dirty.
                    extraDirtyFlags.update { flags ->
                        if (extrasState.value.getOrNull(index) === extra) flags + (extraId to false) else flags
                    }
                }
            }

            withContext(Dispatchers.Main) {
                onFinished()
            }
        }
    }

    fun countAndSave(onFinished: (Int) -> Unit) {
        scope.launch {
            try {
                val names = getDimensionNames()
                // Empty and null names are dropped, and the rest are keyed by dimensionMetaId for
                // the store count.
                val nonNullNames = names.filterValues { !it.isNullOrEmpty() }
                    .entries.map { entry: Map.Entry<DatasetDimensionMetaModel, String?> ->
                        Pair<Int, String>(
                            entry.key.dimensionMetaId,
                            entry.value!!
                        )
                    }
                    .toMap()
                // The count runs on the constructor's dispatcher.
                val count = withContext(dispatcher) {
                    plotStore.countAnalytics(data.datasetWithDetails.dataset.id, nonNullNames)
                }
                withContext(Dispatchers.Main) {
                    onFinished(count)
                }
            } catch (e: Exception) {
                // failures are ignored and the callback is not invoked
            }
        }
    }
}
