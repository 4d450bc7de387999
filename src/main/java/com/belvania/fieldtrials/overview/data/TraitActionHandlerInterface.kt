/*
 * Declares the operations the overview uses to query trait actions: loading grid context,
 * filtering actions by trigger, checking whether a BrameTor may be edited, resolving facts, and
 * finding a target cell index. initialize is expected to run before getTargetIndex.
 */
package com.belvania.fieldtrials.overview.data

import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionTrigger

interface TraitActionHandlerInterface {

    fun initialize(
        gridHeaders: GridHeaders,
        gridPlots: GridPlots,
        trialId: String
    )

    /**
     * With the default null trigger, only actions that have no trigger are considered.
     */
    fun hasActionForTrial(
        trialId: String,
        trigger: TraitActionTrigger? = null
    ): Boolean

    fun getActionsForTrial(
        trialId: String,
        trigger: TraitActionTrigger? = null
    ): List<TraitAction>

    fun getFactForSourceValue(
        sourceValue: String,
        sourceBrameTorId: String,
        visitId: String
    ): Fact?

    fun canEditBrameTor(
        brameTorId: String,
        trialId: String,
    ): Boolean

    /**
     * Returns null when either the row or the column cannot be found.
     */
    fun getTargetIndex(
        columnCount: Int,
        visitId: String,
        datasetId: String,
        brameTorId: String,
        hasNonPlotDimension: Boolean,
        nonPlotDimensionsPerDataset: Map<Dataset, List<List<Dimension>>>,
        dimensionElementIds: List<String>
    ): Int?
}
