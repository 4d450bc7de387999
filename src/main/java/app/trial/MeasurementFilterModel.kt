/*
 * Holds the editable state of a trial measurement filter screen: the selected visits,
 * measurements, dimension values, units, choice options, headers and plot sort and range rows. It
 * turns that state into an OverviewFilterModel for filterSaver. The init block derives the option
 * list, per-measurement units, choice grids and dimension groups from the constructor data, then
 * restoreState loads the saved filter on top. UI code reads through count, name and checked
 * accessors and FilterItemSource objects, and changes state through the toggle and set methods;
 * changing the visits or a search term reruns the refresh methods that rebuild the index lists
 * into options. Indices passed to the accessors refer to different lists (options, matchIndices,
 * termMatches, selectedPositions, measurements), so each index must come from the matching list.
 */
package app.trial

import app.chart.DimensionInfoForFilter
import app.chart.DimensionMetaFilterData
import app.chart.FilterHeaderInfo
import app.chart.TrialMeasurementDataModel
import app.core.LabelFormatter
import app.core.MessageKey
import app.core.MessageResolver
import app.core.swap
import app.inappmessaging.storage.SelectableBrameTorOptions
import app.inappmessaging.storage.SelectableBrameTorWithOptionsModel
import app.models.MeasurementType2
import app.models.UnitModel
import app.plot.filter.OverviewFilterModel
import app.plot.filter.PlotOrder
import app.plot.filter.SerializableIntRange
import app.ui.helpers.FilterItemSource
import kotlinx.datetime.LocalDate
import java.util.Locale

/**
 * Constructor data is consumed by the init block at the end of the class body; every property
 * initializer above it runs first, so unitsByCode and headers are ready when init uses them.
 */
class MeasurementFilterModel(
    private val stringProvider: MessageResolver,
    private val scheduledVisitIdAndNames: List<Pair<Int?, String?>>,
    allUnits: List<UnitModel>,
    unitSystem: UnitModel?,
    trialMeasurements: List<TrialMeasurementDataModel>,
    allMeasurementsWithOptions: List<SelectableBrameTorWithOptionsModel>,
    dimensionInfo: List<DimensionInfoForFilter>,
    private val visitName: String?,
    filters: OverviewFilterModel,
    private val filterSaver: suspend (OverviewFilterModel) -> Unit,
) {
    /**
     * Exposes one measurement's choice options as a checkbox list. It keeps references to the
     * shared rowChecks and rowFlags lists and reads them by index at call time, so toggleChecked,
     * toggleExpanded and the rows replaced in restoreState all show through without rebuilding
     * this object.
     */
    class DimensionOptions(
        private val measurement: SelectableBrameTorWithOptionsModel,
        private val rowChecks: List<MutableList<Boolean>>,
        private val index: Int,
        private val rowFlags: List<Boolean>
    ) :
        FilterItemSource {
        override fun count(): Int {
            return measurement.options.size
        }

        override fun getName(row: Int): String {
            // Every option is cast to SelectableBrameTorOptions; an option of another type throws
            // ClassCastException here, as it would in buildFilterState and restoreState.
            return (measurement.options[row] as SelectableBrameTorOptions).name
        }

        override fun isChecked(row: Int): Boolean {
            return rowChecks[index][row]
        }

        override fun isExpanded(): Boolean {
            return rowFlags[index]
        }

    }

    /**
     * A var because reorderHeaders replaces the list; list order is the saved header order and the
     * isVisible flags mark the visible subset. Init builds it as visit (only when hasVisits),
     * dataset and mm, then adds one header per non-plot dimension meta, using the meta id as text.
     */
    private var headers = mutableListOf<FilterHeaderInfo>()
    /**
     * Carried unchanged into every OverviewFilterModel that buildFilterState creates.
     */
    private val filterModel = filters.viewType
    /**
     * sortIndex points into this fixed list: 0 is NAME and 1 is WALKING_ORDER.
     */
    private val sortFields = listOf(PlotOrder.NAME, PlotOrder.WALKING_ORDER)

    /**
     * True when at least one scheduled visit has an id; when false, every option counts as visible
     * and the visit selection is ignored.
     */
    private val hasVisits = scheduledVisitIdAndNames.any { it.first != null }
    /**
     * Selected visit ids; an empty set means isOptionVisible applies no visit restriction.
     */
    private var selectedIds = mutableSetOf<Int>()

    /**
     * Ascending indices into options of the checked measurements, rebuilt from optionChecked by
     * refreshOptionSelection.
     */
    private var selectedPositions = mutableListOf<Int>()
    /**
     * Indices into options that match searchTerm, and in termMatches those that match measureTerm
     * and also have units; UI rows index these lists, not options.
     */
    private val matchIndices = mutableListOf<Int>()
    private val termMatches = mutableListOf<Int>()
    private var searchTerm = ""
    private var measureTerm = ""
    private var sourceSettings: LocalDate? = null
    private var sortIndex: Int = 0

    /**
     * Units grouped by category; a measurement with a given unit category is offered that whole
     * group.
     */
    private val unitsByCode = allUnits.groupBy { it.unitCategory }
    private val unitsById = allUnits.associateBy { it.id }
    /**
     * Chosen unit per brameTorId.
     */
    private val selectedUnits = mutableMapOf<Int, UnitModel>()

    /**
     * Meta keys (meta id, meta name) shown as dimension filters: non-optional plot metas come
     * first, then the non-plot metas from collectUniqueHeaders.
     */
    private val dimensionKeys = mutableListOf<Pair<Int, String>>()
    /**
     * Holds the values of every meta key seen in dimensionInfo, including optional and non-plot
     * ones, with one selected flag per value.
     */
    private val dimensionGroups = mutableMapOf<Pair<Int, String>, DimensionMetaFilterData>()
    /**
     * Metas with at least one optional dimension, together with a separate group holding only
     * their optional values.
     */
    private val requiredKeys = mutableListOf<Pair<Int, String>>()
    private val requiredGroups = mutableMapOf<Pair<Int, String>, DimensionMetaFilterData>()

    private var plotName: String = ""
    /**
     * sortOrders and sortIndexes hold Int choices and rangeStarts and rangeEnds hold ranges; the
     * add methods grow them one entry at a time and buildFilterState writes them back as lists.
     */
    private var sortOrders = mutableListOf<Int>()
    private var rangeStarts = mutableListOf<IntRange>()
    private var sortIndexes = mutableListOf<Int>()
    private var rangeEnds = mutableListOf<IntRange>()
    /**
     * These flags are read back only through isExpanded in createVisitOptions and createRowNames.
     */
    private var hideZero = false
    private var showAll = false

    /**
     * Assigned once at the end of init. options holds distinct (brameTorId, brameTorName) pairs in
     * first-seen order and optionChecked runs parallel to it; rowChecks, rowFlags and rowSources
     * run parallel to measurements.
     */
    private val measurements: List<SelectableBrameTorWithOptionsModel>
    private val options: List<Pair<Int, String>>
    private val optionsByVisit: Map<Int, List<Int>>
    private val optionChecked: MutableList<Boolean>
    private val optionUnits: Map<Int, List<UnitModel>>
    private val rowChecks: MutableList<MutableList<Boolean>>
    private val rowFlags: MutableList<Boolean>
    private val rowSources: MutableList<FilterItemSource>

    /**
     * Snapshots the current selections into a new OverviewFilterModel. Header order comes from all
     * header ids, and visibility comes from getHeaderNames, which returns the ids of the visible
     * headers.
     */
    private fun buildFilterState(): OverviewFilterModel {
        // sortIndex must be 0 or 1 here, as set by restoreState or setSortIndex.
        val order = sortFields[sortIndex]
        val headerIds = getHeaderIdsAll()
        // selectedPositions index into options, so they are mapped to brameTorIds before
        // saving.
        val selectedBrameTorIds = selectedPositions.map { options[it].first }
        // Dimensions are saved by id (first of each triple) keyed by dimensionMetaId, as the
        // overview's plot filter reads them; restoreState matches them back by id.
        val selectedDimensionIds = dimensionGroups.map { (key, group) ->
            key.first to group.dimensions
                .filterIndexed { index, _ -> group.selected[index] }
                .map { it.first }
        }.toMap()
        // Selections in the optional groups are stored under their own key, in the same
        // id-per-meta form.
        val selectedOptionalDimensionIds = requiredGroups.map { (key, group) ->
            key.first to group.dimensions
                .filterIndexed { index, _ -> group.selected[index] }
                .map { it.first }
        }.toMap()
        // Units are saved as unit ids keyed by brameTorId; restoreState looks them up again in
        // unitsById and skips any id it no longer knows.
        val selectedUnitIds = selectedUnits.mapValues { it.value.id }
        // Keyed by brameTorId with the checked option ids, the form restoreState reads back
        // into rowChecks.
        val selectedChoices = measurements.mapIndexed { index, measurement ->
            measurement.brameTorId to measurement.options
                .filterIndexed { position, _ -> rowChecks[index][position] }
                .map { (it as SelectableBrameTorOptions).id }
        }.toMap()
        // sortOrders, rangeStarts, sortIndexes and rangeEnds are passed last, in that order.
        // restoreState reads them back from selectedPlotRows, selectedPlotRowRanges,
        // selectedPlotColumns and selectedPlotColumnRanges; ranges are wrapped in
        // SerializableIntRange here and unwrapped through range there.
        return OverviewFilterModel(
            sourceSettings,
            plotName,
            filterModel,
            order,
            headerIds,
            getHeaderNames(),
            selectedIds,
            selectedBrameTorIds,
            selectedDimensionIds,
            selectedOptionalDimensionIds,
            null,
            selectedUnitIds,
            selectedChoices,
            sortOrders,
            rangeStarts.map { SerializableIntRange(it) },
            sortIndexes,
            rangeEnds.map { SerializableIntRange(it) }
        )
    }

    /**
     * Must be called from a coroutine; the state is built synchronously and the only suspension
     * happens inside filterSaver.
     */
    suspend fun applyFilters() {
        filterSaver.invoke(buildFilterState())
    }

    /**
     * Unchecks options hidden by the current visit selection, then rebuilds selectedPositions in
     * ascending order from optionChecked. Example: optionChecked [true, false, true] with option 2
     * hidden gives [true, false, false] and selectedPositions [0].
     */
    private fun refreshOptionSelection() {
        for (i in options.indices) {
            val optionId = options[i].first
            val visible = isOptionVisible(optionId)
            if (!visible) {
                optionChecked[i] = false
            }
        }

        selectedPositions.clear()

        for ((index, checked) in optionChecked.withIndex()) {
            if (checked) {
                selectedPositions.add(index)
            }
        }
    }

    /**
     * Lists the visible options that offer at least one unit and whose name contains measureTerm;
     * an empty term matches every such option. The unit rows addressed through optionIndexAt
     * depend on this list, so it must be refreshed whenever the visits or the term change.
     */
    private fun refreshMeasureMatches() {
        termMatches.clear()
        for ((index, option) in options.withIndex()) {
            if (isOptionVisible(option.first)) {
                val units = optionUnits[option.first] ?: emptyList()
                if (units.isNotEmpty() && containsIgnoreCase(option.second, measureTerm)) {
                    termMatches.add(index)
                }
            }
        }
    }

    /**
     * Works like refreshMeasureMatches without the unit condition; toggleMatch and getMatchName
     * index this list.
     */
    private fun refreshSearchMatches() {
        matchIndices.clear()
        for ((index, option) in options.withIndex()) {
            if (isOptionVisible(option.first) && containsIgnoreCase(option.second, searchTerm)) {
                matchIndices.add(index)
            }
        }
    }

    /**
     * index is a position in dimensionKeys, and the returned value is the meta name.
     */
    fun getDimensionKey(index: Int): String {
        return dimensionKeys[index].second
    }

    fun hasRequired(): Boolean {
        return requiredKeys.isNotEmpty()
    }

    fun getPlotName(): String {
        return plotName
    }

    fun setPlotName(plotName: String) {
        this.plotName = plotName
    }

    /**
     * Returns the ids, not the labels, of the visible headers in their current order.
     */
    fun getHeaderNames(): List<String> {
        return headers.filter { it.isVisible }.map { it.id }
    }

    fun getHeaderIdsAll(): List<String> {
        return headers.map { it.id }
    }

    fun getSourceSettings(): LocalDate? {
        return sourceSettings
    }

    fun setSourceSettings(settings: LocalDate?) {
        sourceSettings = settings
    }

    fun isSelected(position: Int): Boolean {
        return selectedPositions.contains(position)
    }

    /**
     * True when visits have ids but no visit name was passed in.
     */
    fun needsVisitSelection(): Boolean {
        return hasVisits && visitName == null
    }

    fun getRequiredCount(): Int {
        return requiredKeys.size
    }

    fun getRequiredKey(index: Int): String {
        return requiredKeys[index].second
    }

    fun getDimensionGroup(index: Int): DimensionMetaFilterData {
        // Throws when the key has no group; every key in dimensionKeys came from dimensionInfo,
        // and init also puts each of those keys into dimensionGroups.
        return dimensionGroups[dimensionKeys[index]] ?: throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * The remove methods take a row position and throw IndexOutOfBoundsException when it is out of
     * range; the set methods below ignore such an index instead.
     */
    fun removeSortIndex(index: Int) {
        sortIndexes.removeAt(index)
    }

    fun removeRangeEnd(index: Int) {
        rangeEnds.removeAt(index)
    }

    fun removeSortOrder(index: Int) {
        sortOrders.removeAt(index)
    }

    fun removeRangeStart(index: Int) {
        rangeStarts.removeAt(index)
    }

    /**
     * index is a position in selectedPositions. The option it names is unchecked and the selection
     * is rebuilt, which shifts later positions down by one.
     */
    fun removeSelected(index: Int) {
        optionChecked[selectedPositions[index]] = false
        refreshOptionSelection()
    }

    fun isHeaderChecked(index: Int): Boolean {
        return headers[index].isVisible
    }

    /**
     * Returns the live list, so a caller's edits change the saved state directly; the same holds
     * for getSortOrders, getRangeEnds and getRangeStarts.
     */
    fun getSortIndexes(): MutableList<Int> {
        return sortIndexes
    }

    fun getSelectedIdCount(): Int {
        return selectedIds.size
    }

    fun getSortOrders(): MutableList<Int> {
        return sortOrders
    }

    /**
     * New entries start at 0, and the ranges added by addRangeStart and addRangeEnd start at 0..0.
     */
    fun addSortIndex() {
        sortIndexes.add(0)
    }

    fun getRequiredGroup(index: Int): DimensionMetaFilterData {
        return requiredGroups[requiredKeys[index]] ?: throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * An empty id list makes every header visible; otherwise only the listed ids are visible.
     */
    fun setHeaderChecks(headerIds: List<String>) {
        for (header in headers) {
            header.isVisible = headerIds.isEmpty() || headerIds.contains(header.id)
        }
    }

    /**
     * Rebuilds headers in the given id order. Ids without a header are skipped, and headers whose
     * id is missing from the list are dropped. Example: headers [visit, dataset, mm] with order
     * [mm, visit] leave [mm, visit].
     */
    fun reorderHeaders(orderedHeaderIds: List<String>) {
        val headersById = headers.associateBy { it.id }
        headers = orderedHeaderIds.mapNotNull { headersById[it] }.toMutableList()
    }

    fun getSelectedCount(): Int {
        return selectedPositions.size
    }

    fun addSortOrder() {
        sortOrders.add(0)
    }

    /**
     * An index at or past the end is ignored; a negative index still throws.
     */
    fun setSortIndexAt(index: Int, value: Int) {
        if (sortIndexes.size <= index) {
            return
        }
        sortIndexes[index] = value
    }

    fun getRangeEnds(): MutableList<IntRange> {
        return rangeEnds
    }

    fun setSortOrder(index: Int, value: Int) {
        if (sortOrders.size <= index) {
            return
        }
        sortOrders[index] = value
    }

    fun getHeaderCount(): Int {
        return headers.size
    }

    fun getRangeStarts(): MutableList<IntRange> {
        return rangeStarts
    }

    fun setSortIndex(index: Int) {
        sortIndex = index
    }

    fun addRangeEnd() {
        rangeEnds.add(IntRange(0, 0))
    }

    /**
     * Moves a header by calling swap on neighbouring index pairs between the two indices, so
     * headers outside that span keep their places. Equal indices leave the list unchanged because
     * the second loop's range is then empty.
     */
    fun moveHeader(fromIndex: Int, toIndex: Int) {
        if (toIndex < fromIndex) {
            for (i in toIndex until fromIndex) {
                headers.swap(i, i + 1)
            }
        } else {
            for (i in toIndex downTo fromIndex + 1) {
                headers.swap(i, i - 1)
            }
        }
    }

    /**
     * index is a row in termMatches and position is a unit in that option's unit list; an option
     * with no unit list gives false.
     */
    fun isUnitSelected(index: Int, position: Int): Boolean {
        val optionId = optionIndexAt(index)
        val units = optionUnits[optionId]
        return units?.get(position)?.let { it == selectedUnits[optionId] } == true
    }

    /**
     * Sums the selected flags over all optional groups.
     */
    fun countSelectedRequired(): Int {
        val iterator = requiredGroups.values.iterator()
        var i = 0
        while (iterator.hasNext()) {
            i += iterator.next().selected.count { it }
        }
        return i
    }

    fun countSelectedChoices(): Int {
        // Counts the checked choice options across all measurements.
        return rowChecks.flatten().count { it }
    }

    /**
     * With visits present, an option is visible when one of its recorded visits is selected or
     * when no visit is selected at all; an option whose measurement had no visit id is hidden.
     * Example: optionsByVisit {7: [3]} with selectedIds {4} hides brameTorId 7, while selectedIds
     * {} shows it.
     */
    private fun isOptionVisible(optionId: Int): Boolean {
        if (!hasVisits) {
            return true
        }
        val visits = optionsByVisit[optionId] ?: return false

        for (visitId in visits) {
            if (selectedIds.isEmpty() || selectedIds.contains(visitId)) {
                return true
            }
        }

        return false
    }

    /**
     * Counts selected values over every group in dimensionGroups, including optional and non-plot
     * metas, not only those listed in dimensionKeys.
     */
    fun countSelectedDimensions(): Int {
        val iterator = dimensionGroups.values.iterator()
        var i = 0
        while (iterator.hasNext()) {
            i += iterator.next().selected.count { it }
        }
        return i
    }

    fun getMeasurementCount(): Int {
        return measurements.size
    }

    fun getMeasurementName(index: Int): String {
        return measurements[index].name
    }

    /**
     * index is a position in measurements.
     */
    fun getRowSource(index: Int): FilterItemSource {
        return rowSources[index]
    }

    /**
     * index is a row in termMatches; getMatchName uses matchIndices and getSelectedName uses
     * selectedPositions instead.
     */
    fun getMatchNameAt(index: Int): String {
        return options[termMatches[index]].second
    }

    fun getSelectedName(index: Int): String {
        return options[selectedPositions[index]].second
    }

    fun getMatchName(index: Int): String {
        return options[matchIndices[index]].second
    }

    fun getDimensionCount(): Int {
        return dimensionKeys.size
    }

    fun addRangeStart() {
        rangeStarts.add(IntRange(0, 0))
    }

    fun getHeaderLabel(header: Int): String {
        return headers[header].name
    }

    fun setRangeEnd(index: Int, value: IntRange) {
        if (rangeEnds.size <= index) {
            return
        }
        rangeEnds[index] = value
    }

    fun getMatchCount(): Int {
        return matchIndices.size
    }

    fun setRangeStart(index: Int, value: IntRange) {
        if (rangeStarts.size <= index) {
            return
        }
        rangeStarts[index] = value
    }

    /**
     * Records the unit at position as the choice for the option at termMatches row index; an
     * option with no unit list leaves selectedUnits unchanged.
     */
    fun setUnitAt(index: Int, position: Int) {
        val optionId = optionIndexAt(index)
        val units = optionUnits[optionId]
        units?.get(position)?.let {
            selectedUnits[optionId] = it
        }
    }

    fun getTermMatchCount(): Int {
        return termMatches.size
    }

    fun getOptionCount(index: Int): Int {
        val optionId = optionIndexAt(index)
        return optionUnits[optionId]?.size ?: 0
    }

    /**
     * Returns the unit description, or an empty string when the option has no units.
     */
    fun getOptionUnitCode(index: Int, position: Int): String {
        val optionId = optionIndexAt(index)
        return optionUnits[optionId]?.get(position)?.description ?: ""
    }

    fun getSearchTerm(): String {
        return searchTerm
    }

    fun getMeasureTerm(): String {
        return measureTerm
    }

    /**
     * Setting a term recomputes the matching list at once, so counts and names read afterwards
     * reflect it.
     */
    fun setSearchTerm(term: String) {
        searchTerm = term
        refreshSearchMatches()
    }

    fun setMeasureTerm(term: String) {
        measureTerm = term
        refreshMeasureMatches()
    }

    fun toggleShowAll() {
        showAll = !showAll
    }

    /**
     * Flips one header's visibility; the parameter is a position in headers.
     */
    fun toggleHeader(range: Int) {
        headers[range].isVisible = !headers[range].isVisible
    }

    fun toggleExpanded(index: Int) {
        rowFlags[index] = !rowFlags[index]
    }

    /**
     * index is a measurement position and row is one of its options; DimensionOptions sees the
     * flip because it reads the same lists.
     */
    fun toggleChecked(index: Int, row: Int) {
        rowChecks[index][row] = !rowChecks[index][row]
    }

    fun toggleHideZero() {
        hideZero = !hideZero
    }

    /**
     * Toggles the value at position in the regular or optional group, then syncs the value with
     * the same name in the other group. Throws when the key has no group.
     */
    fun setSelectedDimension(index: Int, position: Int, required: Boolean) {
        val key = (if (required) requiredKeys else dimensionKeys)[index]
        val group = (if (required) requiredGroups else dimensionGroups)[key]
            ?: throw IllegalArgumentException("Failed requirement.")
        group.toggle(position)
        setDimensionChecked(key, group.dimensions[position].second, required)
    }

    // Keeps a dimension's state in the regular and the optional group consistent.
    private fun setDimensionChecked(key: Pair<Int, String>, name: String, required: Boolean) {
        // Syncing happens only for metas present in both group maps, and only for values found by
        // name in both groups.
        val group = dimensionGroups[key] ?: return
        val requiredGroup = requiredGroups[key] ?: return
        val regularIndex = group.dimensions.indexOfFirst { it.second == name }
        val requiredIndex = requiredGroup.dimensions.indexOfFirst { it.second == name }
        if (regularIndex == -1 || requiredIndex == -1) {
            return
        }
        val regularSelected = group.selected[regularIndex]
        val requiredSelected = requiredGroup.selected[requiredIndex]
        // Clearing a value in the optional group also clears it in the regular group; setting it
        // there changes nothing else.
        if (required) {
            if (requiredSelected) {
                return
            }
            group.selected[regularIndex] = false
            return
        }

        // Setting a regular value also sets the optional one, while clearing a regular value
        // leaves the optional one as it is. Example: selecting value A in the regular group while
        // A is unselected in the optional group marks it selected there too.
        if (!regularSelected || requiredSelected) {
            return
        }

        requiredGroup.selected[requiredIndex] = true
    }

    /**
     * index is a row in matchIndices; matchIndices itself is not recomputed, so the row keeps its
     * place after the toggle.
     */
    fun toggleMatch(index: Int) {
        val actualIndex = matchIndices[index]
        optionChecked[actualIndex] = !optionChecked[actualIndex]
        refreshOptionSelection()
    }

    /**
     * index is a position in scheduledVisitIdAndNames; a row without an id changes nothing but
     * still reruns the refreshes. After a visit change, the three refreshes recompute visibility,
     * so options that are now hidden are unchecked and drop out of both match lists.
     */
    fun toggleOption(index: Int) {
        val visitId = scheduledVisitIdAndNames[index].first
        if (visitId != null) {
            if (selectedIds.contains(visitId)) {
                selectedIds.remove(visitId)
            } else {
                selectedIds.add(visitId)
            }
        }
        refreshSearchMatches()
        refreshOptionSelection()
        refreshMeasureMatches()
    }

    /**
     * Offers the sort choices in sortFields order, with the current sortIndex shown as checked.
     */
    fun createSortOptions(): FilterItemSource {
        return object : FilterItemSource {
            override fun isExpanded(): Boolean {
                return true
            }

            override fun count(): Int {
                return sortFields.size
            }

            override fun getName(position: Int): String {
                return when (sortFields[position]) {
                    PlotOrder.WALKING_ORDER -> LabelFormatter.format(stringProvider, MessageKey.WALKING_ORDER)
                    PlotOrder.NAME -> LabelFormatter.format(stringProvider, MessageKey.NAME)
                }
            }

            override fun isChecked(index: Int): Boolean {
                return sortIndex == index
            }
        }
    }

    /**
     * Lists the names of the checked options in selectedPositions order; every row reports itself
     * as checked, and expansion follows showAll.
     */
    fun createRowNames(): FilterItemSource {
        return object : FilterItemSource {
            override fun isChecked(index: Int): Boolean {
                return true
            }

            override fun isExpanded(): Boolean {
                return showAll
            }

            override fun count(): Int {
                return selectedPositions.size
            }

            override fun getName(index: Int): String {
                val (_, name) = options[selectedPositions[index]]
                return name
            }
        }
    }

    /**
     * Lists every visit, checked when its id is in selectedIds. A row with a null id is never
     * checked, and a row with a null name shows an empty name. Expansion follows hideZero.
     */
    fun createVisitOptions(): FilterItemSource {
        return object : FilterItemSource {
            override fun isChecked(index: Int): Boolean {
                return selectedIds.contains(scheduledVisitIdAndNames[index].first)
            }

            override fun isExpanded(): Boolean {
                return hideZero
            }

            override fun count(): Int {
                return scheduledVisitIdAndNames.size
            }

            override fun getName(index: Int): String {
                return scheduledVisitIdAndNames[index].second ?: ""
            }
        }
    }

    /**
     * Maps a row of the measure-term list to its brameTorId, not to an index into options.
     */
    private fun optionIndexAt(index: Int): Int {
        return options[termMatches[index]].first
    }

    /**
     * Lowercases both sides with Locale.ROOT so that matching does not vary by device locale; an
     * empty query matches every name.
     */
    private fun containsIgnoreCase(source: String, query: String): Boolean {
        val src = source.lowercase(Locale.ROOT)
        val qry = query.lowercase(Locale.ROOT)
        return src.contains(qry)
    }

    // Orders the non-plot dimension headers per dataset; when the datasets disagree,
    // the headers are ranked by their average position across all datasets.
    private fun collectUniqueHeaders(
        dimensionInfo: List<DimensionInfoForFilter>
    ): List<Pair<Int, String>> {
        // Only metas that are not used for the plot become headers.
        val filtered = ArrayList<DimensionInfoForFilter>()
        for (info in dimensionInfo) {
            if (info.shouldBeUsedForPlot) continue
            filtered.add(info)
        }
        // Grouping keeps datasets in first-seen order here; they are sorted by dataset id further
        // down.
        val byDatasetId = LinkedHashMap<Int, MutableList<DimensionInfoForFilter>>()
        for (info in filtered) {
            byDatasetId.getOrPut(info.datasetId) { ArrayList() }.add(info)
        }
        val uniqueByDatasetId = LinkedHashMap<Int, List<Pair<Int, String>>>()
        for ((datasetId, value) in byDatasetId) {
            // Within one dataset, entries are ordered by datasetDimensionMetaOrder and each meta
            // id is kept once, at its first position.
            val seen = LinkedHashSet<Int>()
            val unique = ArrayList<Pair<Int, String>>()
            for (item in value.sortedWith(IdComparator())) {
                if (seen.add(item.dimensionMetaId)) {
                    unique.add(item.dimensionMetaId to item.dimensionMetaName)
                }
            }
            uniqueByDatasetId[datasetId] = unique
        }
        val lists = ArrayList<List<Pair<Int, String>>>()
        for (entry in uniqueByDatasetId.entries.sortedWith(KeyComparator())) {
            lists.add(entry.value)
        }
        lists.removeAll { it.isEmpty() }
        if (lists.isEmpty()) {
            return emptyList()
        }
        // Starts from the list of the lowest dataset id; if every list equals it, the loop finds
        // nothing different and that list is returned.
        var selected: List<Pair<Int, String>> = lists.first()
        for (list in lists) {
            if (list == selected) {
                continue
            }
            // On the first list that differs, each meta's positions across all lists are summed
            // and counted, then metas are ranked by average position, with ties broken by meta id.
            // Example: [A, B] and [B, A, C] give A 0.5, B 0.5 and C 2.0, so A and B are ordered by
            // id and C comes last. The break ends the loop after this single ranking.
            val counts = LinkedHashMap<Pair<Int, String>, MetaStats>()
            for (candidate in lists) {
                for ((position, pair) in candidate.withIndex()) {
                    val stats = counts.getOrPut(pair) { MetaStats(pair) }
                    stats.count++
                    stats.sumIndex += position
                }
            }
            val sorted = counts.values.sortedWith(TieBreakComparator(RatioComparator()))
            selected = sorted.map { it.key }
            break
        }
        return selected
    }

    /**
     * count is incremented right after each MetaStats is created, so ratio never divides by zero
     * here.
     */
    private data class MetaStats(val key: Pair<Int, String>, var count: Int = 0, var sumIndex: Int = 0) {
        val ratio: Double
            get() = sumIndex.toDouble() / count
    }

    /**
     * Orders dataset entries by dataset id.
     */
    private class KeyComparator : Comparator<Map.Entry<Int, List<Pair<Int, String>>>> {
        override fun compare(
            o1: Map.Entry<Int, List<Pair<Int, String>>>,
            o2: Map.Entry<Int, List<Pair<Int, String>>>
        ): Int {
            return compareValues(o1.key, o2.key)
        }
    }

    /**
     * Uses the wrapped comparator and falls back to ascending meta id on a tie, so the ranking
     * does not depend on map order.
     */
    private class TieBreakComparator(private val comparator: java.util.Comparator<MetaStats>) :
        java.util.Comparator<MetaStats> {
        override fun compare(
            o1: MeasurementFilterModel.MetaStats,
            o2: MeasurementFilterModel.MetaStats
        ): Int {
            val compare = comparator.compare(o1, o2)
            return if (compare != 0) {
                return compare
            } else compareValues(o1.key.first, o2.key.first)
        }
    }

    private class RatioComparator : java.util.Comparator<MetaStats> {
        override fun compare(
            o1: MeasurementFilterModel.MetaStats,
            o2: MeasurementFilterModel.MetaStats
        ): Int {
            return compareValues(o1.ratio, o2.ratio)
        }
    }

    /**
     * Orders dimension infos by their position within the dataset; sortedWith is stable, so
     * entries with equal order keep their input order.
     */
    private class IdComparator : java.util.Comparator<DimensionInfoForFilter> {
        override fun compare(
            o1: DimensionInfoForFilter,
            o2: DimensionInfoForFilter
        ): Int {
            return compareValues(o1.datasetDimensionMetaOrder, o2.datasetDimensionMetaOrder)
        }
    }

    /**
     * Loads a saved filter over the defaults built in init. It runs once, at the end of init,
     * after the options, groups and headers exist, because every step matches saved ids against
     * them.
     */
    private fun restoreState(filters: OverviewFilterModel, list: List<TrialMeasurementDataModel>) {
        val plotMetaIds = filters.selectedBrameTorIds.toSet()

        sourceSettings = filters.date

        filters.plotName?.let { name ->
            plotName = name
        }

        // NAME maps to 0 and WALKING_ORDER maps to 1.
        sortIndex = sortFields.indexOf(filters.plotOrder)

        // Header order and visibility are restored only when the saved ordered list has as many
        // ids as there are headers now; otherwise the default order stays, with all headers
        // visible. The saved order is applied only when at least one header was saved as visible.
        val expectedCount = headers.size
        val actualCount = filters.orderedHeaderIds.size
        if (expectedCount == actualCount) {
            if (filters.visibleHeaderIds.isNotEmpty()) {
                val orderedHeaderIds = filters.orderedHeaderIds
                reorderHeaders(orderedHeaderIds)
            }
            val orderedHeaderIds = filters.visibleHeaderIds
            setHeaderChecks(orderedHeaderIds)
        }

        // Options are reselected by brameTorId, so every option pair that shares a saved id is
        // checked; visibility is not applied again until refreshOptionSelection next runs.
        selectedIds = filters.selectedScheduledVisitIds.toMutableSet()
        val filteredIndices = options
            .withIndex()
            .filter { plotMetaIds.contains(it.value.first) }
            .map { it.index }
        selectedPositions = filteredIndices.toMutableList()

        for (i in optionChecked.indices) {
            optionChecked[i] = selectedPositions.contains(i)
        }

        for ((key, group) in dimensionGroups) {
            // Restored by id, the same field buildFilterState saves.
            val visibleNames = filters.selectedDimensionIdsPerDimensionMetaId[key.first]?.toSet() ?: emptySet()
            for (index in group.dimensions.indices) {
                group.selected[index] = visibleNames.contains(group.dimensions[index].first)
            }
        }

        for ((key, group) in requiredGroups) {
            val visibleNames = filters.selectedOptionalDimensionIdsPerDimensionMetaId[key.first]?.toSet() ?: emptySet()
            for (index in group.dimensions.indices) {
                group.selected[index] = visibleNames.contains(group.dimensions[index].first)
            }
        }

        // Each measurement's own unit is the default, with later rows overwriting earlier ones for
        // the same brameTorId; saved unit ids then override these. Example: data unit 5 and saved
        // unit 9 for brameTorId 2 leave unit 9.
        for (item in list) {
            val unit = unitsById[item.unitId]
            unit?.let {
                selectedUnits[item.brameTorId] = it
            }
        }

        for ((measurementId, unitId) in filters.selectedUnitIdPerBrameTor) {
            val unit = unitsById[unitId]
            if (unit != null) {
                selectedUnits[measurementId] = unit
            }
        }

        // Each row list is replaced rather than edited; DimensionOptions still sees the new list
        // because it reads rowChecks by index at call time.
        for (i in measurements.indices) {
            val measurement = measurements[i]
            val selectedChoiceNames =
                filters.selectedChoicesPerBrameTor[measurement.brameTorId]?.toSet()
                    ?: emptySet()
            rowChecks[i] = measurement.options.map { option ->
                selectedChoiceNames.contains((option as SelectableBrameTorOptions).id)
            }.toMutableList()
        }

        // These four lists are replaced with fresh copies of the saved data.
        sortOrders = filters.selectedPlotRows.toMutableList()

        rangeStarts = filters.selectedPlotRowRanges
            .map { item -> item.range }
            .toMutableList()

        sortIndexes = filters.selectedPlotColumns.toMutableList()

        rangeEnds = filters.selectedPlotColumnRanges
            .map { item -> item.range }
            .toMutableList()
    }

    /**
     * Builds the options, per-option units and visits, choice grids and dimension groups from the
     * constructor data and assigns the fields. It then computes the match lists and restores the
     * saved filter; restoreState must stay last because it looks up what these steps build.
     */
    init {
        val list = mutableListOf<Pair<Int, String>>()
        val optionsByVisit = mutableMapOf<Int, MutableList<Int>>()
        val optionChecked = mutableListOf<Boolean>()
        val optionUnits = mutableMapOf<Int, List<UnitModel>>()
        val rowChecks = mutableListOf<MutableList<Boolean>>()
        val rowFlags = mutableListOf<Boolean>()
        val rowSources = mutableListOf<FilterItemSource>()
        // The fixed headers come first: visit only when some visit has an id, then dataset and mm.
        if (hasVisits) {
            val header = FilterHeaderInfo("visit", LabelFormatter.format(stringProvider, MessageKey.VISIT), true)
            headers.add(header)
        }

        headers.add(FilterHeaderInfo("dataset", LabelFormatter.format(stringProvider, MessageKey.DATASET), true))
        headers.add(FilterHeaderInfo("mm", LabelFormatter.format(stringProvider, MessageKey.OBSERVATION), true))

        val ids = mutableSetOf<Int>()
        for (measurement in trialMeasurements) {
            ids.add(measurement.brameTorId)
            val key = measurement.brameTorId to measurement.brameTorName

            // Only the first row of each id-name pair adds an option, its visit and its units;
            // later rows with the same pair only add to ids.
            if (!list.contains(key)) {
                list.add(key)
                measurement.scheduledVisitId?.let {
                    optionsByVisit.getOrPut(measurement.brameTorId) { mutableListOf() }.add(it)
                }
                optionChecked.add(false)
                // A measurement with both unitId and unitCategory offers all units of that
                // category. A GEO measurement without them offers the units of unitSystem's
                // category, or none when unitSystem or its category is null. Any other measurement
                // offers none.
                if (measurement.unitId != null && measurement.unitCategory != null) {
                    optionUnits[measurement.brameTorId] = unitsByCode[measurement.unitCategory] ?: emptyList()
                } else if (measurement.measurementType == MeasurementType2.GEO) {
                    val geoUnits: List<UnitModel>?
                    if (unitSystem != null && unitSystem.unitCategory != null) {
                        geoUnits = unitsByCode[unitSystem.unitCategory] ?: emptyList()
                    } else {
                        geoUnits = null
                    }
                    optionUnits[measurement.brameTorId] = geoUnits ?: emptyList()
                } else {
                    optionUnits[measurement.brameTorId] = emptyList()
                }
            }
        }

        // Only measurements that appear in the trial data get a choice row, listed in
        // allMeasurementsWithOptions order.
        measurements = allMeasurementsWithOptions.filter { ids.contains(it.brameTorId) }
        for (i in measurements.indices) {
            val checkboxes = mutableListOf<Boolean>()

            for (option in measurements[i].options) {
                checkboxes.add(false)
            }

            rowChecks.add(checkboxes.toMutableList())
            rowFlags.add(false)
            // Each source receives the shared lists and its own index, not copies.
            rowSources.add(DimensionOptions(measurements[i], rowChecks, i, rowFlags))
        }

        val optionalKeys = mutableSetOf<Pair<Int, String>>()
        val usedDims = mutableSetOf<Pair<Int, String>>()
        val redIds = mutableMapOf<Pair<Int, String>, MutableSet<String>>()

        for (info in dimensionInfo) {
            val metaKey = info.dimensionMetaId to info.dimensionMetaName
            val dimension = Triple(
                info.dimensionId,
                info.dimensionName,
                info.isOptional
            )
            // Optional metas never enter dimensionKeys here; a non-optional meta enters once, and
            // only when it is used for the plot.
            if (info.isOptional) {
                optionalKeys.add(metaKey)
            }
            else {
                if (info.shouldBeUsedForPlot && usedDims.add(metaKey)) {
                    dimensionKeys.add(metaKey)
                }
            }

            // Every meta key gets a group, whatever its flags.
            val current = dimensionGroups.getOrPut(metaKey) {
                DimensionMetaFilterData(
                    ArrayList(),
                    ArrayList()
                )
            }

            // redIds drops repeats of the same dimension id within one meta, so each value is
            // listed and flagged once.
            if(redIds.getOrPut(metaKey) { mutableSetOf() }.add(info.dimensionId)){
                current.dimensions.add(dimension)
                current.selected.add(false)
            }
        }

        // Each optional meta gets a separate group built from the values marked optional in its
        // regular group, plus a copy of the regular group's selected flags.
        for (item in optionalKeys) {
            val group = dimensionGroups[item] ?: continue
            requiredKeys.add(item)
            val modDimensions = group.dimensions.filter {
                it.third
            }
            val selectedList = ArrayList(group.selected)
            requiredGroups[item] = DimensionMetaFilterData(
                modDimensions.toMutableList(),
                selectedList.toMutableList()
            )
        }

        // Non-plot metas become headers, with the meta id as text for the header id, and are also
        // appended to dimensionKeys after the plot metas.
        for (header in collectUniqueHeaders(dimensionInfo)) {
            val (id, name) = header
            headers.add(FilterHeaderInfo(id.toString(), name, true))
            dimensionKeys.add(id to name)
        }

        this.options = list
        this.optionsByVisit = optionsByVisit
        this.optionChecked = optionChecked
        this.optionUnits = optionUnits
        this.rowChecks = rowChecks
        this.rowFlags = rowFlags
        this.rowSources = rowSources

        // The match lists are computed here, before restoreState loads the saved visit selection.
        refreshMeasureMatches()
        refreshSearchMatches()
        restoreState(filters, trialMeasurements)
    }
}
