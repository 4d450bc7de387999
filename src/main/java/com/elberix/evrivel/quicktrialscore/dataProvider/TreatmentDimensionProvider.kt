/*
 * Contract for looking up treatment dimension models for a list of treatment ids.
 */
package com.elberix.evrivel.quicktrialscore.dataProvider

import com.elberix.evrivel.quicktrialscore.models.TreatmentDimensionModel

interface TreatmentDimensionProvider {

    fun getTreatmentDimensions(treatmentIds: List<String>): List<TreatmentDimensionModel>

}
