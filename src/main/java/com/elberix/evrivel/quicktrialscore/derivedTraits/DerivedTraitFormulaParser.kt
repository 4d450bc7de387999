package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.dataProvider.TrialDataProvider
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel

/**
 * Builds the query string for one derived trait; the data provider supplies the trial data the
 * query depends on.
 */
interface DerivedTraitFormulaParser {

    /**
     * Gets the derived trait's query to get its calculation result
     * @param brameTor The meta object of the derived trait
     * @param dataProvider data provider
     * @return calculation query
     */
    fun getCalculationQuery(
        brameTor: BrameTorModel,
        dataProvider: TrialDataProvider
    ): String

}
