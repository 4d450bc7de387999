/*
 * Saves each trial's overview filters as JSON in SharedPreferences under "filters-<trialId>" and
 * rebuilds them on load. load first reads the stored copy, falling back to a default
 * PersistentFilters when the key is missing or the JSON cannot be parsed. It then blocks the
 * calling thread for the first model the TaskDispatcher emits for that trial and overwrites most
 * fields from it. Fields the overlay leaves untouched keep their stored values, while the
 * overwritten ones follow the filters screen.
 */
package com.belvania.fieldtrials.overview.filters.model

import android.content.SharedPreferences
import android.util.Range
import app.messages.android.DateConverter
import app.plot.filter.OverviewFilterModel
import app.plot.filter.TaskDispatcher

import com.fasterxml.jackson.core.JsonProcessingException
import com.belvania.fieldtrials.overview.data.MMMeasurementDescr
import com.belvania.fieldtrials.utils.JSONUtils
import com.belvania.fieldtrials.utils.LogUtils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The overview grid's filters: its own entry (the view type the grid switches) with the filters the filters screen
 * (app/filter/ui2) saves through the TaskDispatcher over them.
 */
class PersistentFiltersStore constructor(
    private val sharedPreferences: SharedPreferences,
    private val filterStore: TaskDispatcher,
) : PersistentFiltersStoreInterface {

    override fun store(filters: PersistentFilters, trialId: String) {
        val edit = sharedPreferences.edit()

        try {
            // On a serialization failure nothing is put, yet apply still runs, so the previously
            // saved filters stay in place.
            edit.putString("filters-$trialId", JSONUtils.mapper.writeValueAsString(filters))
        } catch (e: JsonProcessingException) {
            LogUtils.e("FILTERS", "couldn't save filters", e)
        }

        edit.apply()
    }

    override fun load(trialId: String): PersistentFilters =
        stored(trialId).apply(runBlocking { filterStore.getHandler(trialId.toInt()).first() })

    private fun stored(trialId: String): PersistentFilters {
        val json = sharedPreferences.getString("filters-$trialId", null)
            ?: return PersistentFilters()

        return try {
            JSONUtils.mapper.readValue(json, PersistentFilters::class.java)
        } catch (e: JsonProcessingException) {
            LogUtils.e("FILTERS", "couldn't load filters", e)
            PersistentFilters()
        }
    }

    /** The filters screen's model in the grid's terms (measurement keys "mm_<id>"); the view type stays the grid's. */
    private fun PersistentFilters.apply(saved: OverviewFilterModel) = also {
        date = saved.date?.let { DateConverter.toDate(it) }
        plotName = saved.plotName
        plotOrder = saved.plotOrder.value
        orderedHeaderIds = saved.orderedHeaderIds
        visibleHeaderIds = saved.visibleHeaderIds
        // Numeric ids become strings here, so visit 42 becomes "42".
        selectedVisitIds = saved.selectedScheduledVisitIds.map { "$it" }
        selectedMMDescrUniqueIds = saved.selectedBrameTorIds.map { MMMeasurementDescr.asUniqueId("$it") }
        selectedDimIds = saved.selectedDimensionIdsPerDimensionMetaId.entries.associate { "${it.key}" to it.value }
        selectedOptDimIds = saved.selectedOptionalDimensionIdsPerDimensionMetaId.entries.associate { "${it.key}" to it.value }
        selectedUnitSystemId = saved.selectedUnitSystemId?.toString()
        // Both sides are stringified: measurement 7 with unit 3 becomes asUniqueId("7") mapped to
        // "3".
        selectedUnits = saved.selectedUnitIdPerBrameTor.entries.associate { MMMeasurementDescr.asUniqueId("${it.key}") to "${it.value}" }
        // The screen keeps an entry per choice measurement; only one with choices picked filters the plots.
        selectedChoices = saved.selectedChoicesPerBrameTor.filterValues { it.isNotEmpty() }.mapKeys { MMMeasurementDescr.asUniqueId("${it.key}") }
        selectedPlotRows = saved.selectedPlotRows
        // Inclusive bounds are carried over unchanged, so 2..5 becomes Range(2, 5).
        selectedPlotRowRanges = saved.selectedPlotRowRanges.map { Range(it.range.first, it.range.last) }
        selectedPlotColumns = saved.selectedPlotColumns
        selectedPlotColumnRanges = saved.selectedPlotColumnRanges.map { Range(it.range.first, it.range.last) }
    }
}
