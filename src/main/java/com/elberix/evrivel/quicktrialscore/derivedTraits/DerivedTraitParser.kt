package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DerivedTraitCalculationRecipe
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel

/**
 * Results are keyed by the model objects themselves, so recipes are looked up with instances equal
 * to those passed in, not by id. Every trial list is passed in full, so parsing works only on
 * these in-memory models.
 */
interface DerivedTraitParser {

    /**
     * Parses distinct formulas and converts them to the DerivedTraitCalculationRecipe objects.
     * @param measurementMetas list of meta objects to parse
     * @param observations in the trial
     * @param datasets in the trial
     * @param scheduledVisits in the trial
     * @param dimensionMetas in the trial
     * @param attributeMetas in the trial
     * @param datasetDimensionMetas in the trial
     * @return A map of measurementMetas with their respective DerivedTraitCalculationRecipe object
     */
    fun parse(
        measurementMetas: List<BrameTorModel>,
        observations: List<ScheduledVisitObservationModel>,
        datasets: List<DatasetModel>,
        scheduledVisits: List<ScheduledVisitModel>,
        dimensionMetas: List<DimensionMetaModel>,
        attributeMetas: List<AttributeMetaModel>,
        datasetDimensionMetas: List<DatasetDimensionMetaModel>
    ): Map<BrameTorModel, DerivedTraitCalculationRecipe>
}
