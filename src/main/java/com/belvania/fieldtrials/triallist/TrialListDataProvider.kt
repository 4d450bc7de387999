/*
 * Supplies the trial at a list position, or null if there is none.
 */
package com.belvania.fieldtrials.triallist

import com.belvania.fieldtrials.backend.db.models.Trial

interface TrialListDataProvider {
    fun trialAt(position: Int): Trial?
}
