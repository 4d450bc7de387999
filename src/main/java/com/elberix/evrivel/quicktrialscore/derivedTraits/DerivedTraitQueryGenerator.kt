/*
 * Query builders for derived traits: creation, insertion and calculation queries are produced per
 * trait from a data provider, while removal queries are built from plain table names.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.dataProvider.TrialDataProvider
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.TableCreationResult

interface DerivedTraitQueryGenerator {
    fun getTableCreationQueries(
        dataProvider: TrialDataProvider
    ): Map<BrameTorModel, List<TableCreationResult>>

    fun getDataInsertionQueries(
        dataProvider: TrialDataProvider
    ): Map<BrameTorModel, List<String>>

    /**
     * Gives one calculation query per trait, unlike the list-valued creation and insertion
     * results.
     */
    fun getCalculationQueries(
        dataProvider: TrialDataProvider
    ): Map<BrameTorModel, String>

    fun getTableRemovalQueries(
        tables: List<String>
    ): List<String>

    fun getDataRemovalQueries(
        tables: List<String>
    ): List<String>
}
