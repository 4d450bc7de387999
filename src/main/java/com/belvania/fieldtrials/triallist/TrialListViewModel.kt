/*
 * Works out whether a trial list row shows a description, and what text it shows.
 */
package com.belvania.fieldtrials.triallist

import com.belvania.fieldtrials.backend.db.models.Trial

class TrialListViewModel(private val data: TrialListDataProvider) {

    /**
     * False when there is no trial, or its description is null or empty.
     */
    fun isDescriptionVisible(position: Int) = data.trialAt(position)?.let {
        it.description != null && it.description.isNotEmpty()
    } ?: false

    fun getDescriptionText(position: Int) = data.trialAt(position)?.let {
        it.description ?: ""
    } ?: ""
}
