/*
 * Answers questions about a trial's trait actions for the overview grid: which actions match a
 * trigger, whether a BrameTor may be edited, which fact a source value resolves to, and where a
 * cell sits in the flattened grid. initialize stores the grid headers and plots and loads the
 * trial's actions into cachedActions. getActionsForTrial reloads that list on every call, while
 * canEditBrameTor loads it only when nothing is cached yet. getTargetIndex depends on initialize
 * having run, because without headers or plots it returns null. Action and fact lookups go through
 * SharedStore, and four of the six public methods log an analytics event first.
 */
package com.belvania.fieldtrials.overview.data

import com.elberix.evrivel.quicktrialscore.grid.GridIndexGenerator
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.dao.FactDao
import com.belvania.fieldtrials.backend.db.dao.BrameTorDao
import com.belvania.fieldtrials.backend.db.dao.TraitActionDao
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionTrigger

class TraitActionHandler(
    private val analytics: EvriVelAnalyticsInterface,
    private val traitActionDao: TraitActionDao,
    private val factDao: FactDao,
    private val brameTorDao: BrameTorDao,
    private val gridIndexGenerator: GridIndexGenerator
) : TraitActionHandlerInterface {

    /**
     * Holds the actions of whichever trial was loaded last; it is replaced on each initialize or
     * getActionsForTrial call, so it can belong to a different trial than the one asked about.
     */
    private var cachedActions: List<TraitAction>? = null
    private var gridHeaders: GridHeaders? = null
    private var gridPlots: GridPlots? = null

    override fun initialize(gridHeaders: GridHeaders, gridPlots: GridPlots, trialId: String) {
        this.gridHeaders = gridHeaders
        this.gridPlots = gridPlots
        cacheTraitActions(trialId)
    }

    override fun hasActionForTrial(trialId: String, trigger: TraitActionTrigger?): Boolean {
        analytics.logEvent(
            AnalyticEvents.TaskEvent(
                eventName = "hasActionForTrial",
                parameters = mutableMapOf("trialId" to trialId)
            )
        )
        // Two analytics events result from one call here, this one and the one logged inside
        // getActionsForTrial.
        return getActionsForTrial(trialId, trigger).isNotEmpty()
    }

    override fun getActionsForTrial(trialId: String, trigger: TraitActionTrigger?): List<TraitAction> {
        analytics.logEvent(
            AnalyticEvents.TaskEvent(
                eventName = "getActionsForTrial",
                parameters = mutableMapOf("trialId" to trialId)
            )
        )
        cacheTraitActions(trialId)
        // The match is strict equality, so a null trigger returns only actions whose trigger is
        // null, not every action of the trial.
        return cachedActions?.filter { action ->
            action.trigger == trigger
        } ?: emptyList()
    }

    override fun getFactForSourceValue(
        sourceValue: String,
        sourceBrameTorId: String,
        visitId: String
    ): Fact? {
        // Any exception thrown by the logging wrapper or by the lookup is swallowed and reported
        // as "no fact" (null).
        return try {
            analytics.logTask(
                event = AnalyticEvents.TaskEvent(
                    eventName = "getFactForSourceValue",
                    parameters = mutableMapOf(
                        "sourceValue" to sourceValue,
                        "sourceBrameTorId" to sourceBrameTorId,
                        "visitId" to visitId
                    )
                ),
                task = {
                    // On the shared store: the meta by id, then the visit's first fact with the value.
                    return@logTask SharedStore.factForSourceValue(sourceValue, sourceBrameTorId, visitId)
                }
            )
        } catch (_: Exception) {
            null
        }
    }

    override fun canEditBrameTor(brameTorId: String, trialId: String): Boolean {
        // The list is loaded only when nothing is cached, so it may still hold another trial's
        // actions; the trial id filter below keeps the check limited to this trial.
        if (cachedActions == null) {
            cacheTraitActions(trialId)
        }

        // A BrameTor is locked when any action of the trial uses it as source or as target; a null
        // target never matches.
        val forbiddenMeasurementMetas = cachedActions!!
            .filter { it.trial.id == trialId }
            .any { action ->
                action.sourceBrameTor.id == brameTorId
                        || action.targetBrameTor?.id == brameTorId
            }

        return !forbiddenMeasurementMetas
    }

    override fun getTargetIndex(
        columnCount: Int,
        visitId: String,
        datasetId: String,
        brameTorId: String,
        hasNonPlotDimension: Boolean,
        nonPlotDimensionsPerDataset: Map<Dataset, List<List<Dimension>>>,
        dimensionElementIds: List<String>
    ): Int? {
        analytics.logEvent(
            AnalyticEvents.TaskEvent(
                eventName = "getTargetIndex",
                parameters = mutableMapOf(
                    "columnCount" to columnCount,
                    "visitId" to visitId,
                    "datasetId" to datasetId,
                    "brameTorId" to brameTorId
                )
            )
        )

        // Keeps only the entry for this dataset and turns its dimensions into id lists, one inner
        // list per dimension group.
        val filteredNonPlotDimensionsPerDataset = nonPlotDimensionsPerDataset
            .filterKeys { it.id == datasetId }
            .mapValues { (_, dimensionListList: List<List<Dimension>>) ->
                dimensionListList.map { dimensionList: List<Dimension> ->
                    dimensionList.map { it.id }
                }
            }

        // When no dataset matches, a list holding one empty list is passed on instead of an empty
        // list.
        val nonPlotDimensionIds = filteredNonPlotDimensionsPerDataset.values.firstOrNull()
            ?: listOf(emptyList())

        // The column key is only built when grid headers are present
        val colIdx: Int? = gridHeaders?.colIdx(
            gridIndexGenerator.getColumnKey(
                visitId,
                datasetId,
                1,
                brameTorId,
                hasNonPlotDimension,
                nonPlotDimensionIds,
                dimensionElementIds
            )
        )

        // The row comes from the plot that best matches the given dimension element ids; the ids
        // are passed as a set, so order and duplicates do not matter.
        val rowNumber: Int? = gridPlots?.bestMatchIdx(
            HashSet(dimensionElementIds)
        )

        // Cells are numbered row by row: with columnCount 5, row 2 and column 3 give 2 * 5 + 3 =
        // 13.
        return if (rowNumber != null && colIdx != null) {
            (rowNumber * columnCount) + colIdx
        } else {
            null
        }
    }

    /**
     * Replaces the cache without comparing trial ids, so whichever trial was asked about last owns
     * the cache.
     */
    private fun cacheTraitActions(trialId: String) {
        cachedActions = SharedStore.traitActions(trialId)
    }

    companion object {
        private const val measurementPrefix = "mes_"
        private const val visitForeignKey = "visit_id"
    }
}
