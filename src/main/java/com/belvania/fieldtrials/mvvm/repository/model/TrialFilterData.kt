/*
 * Trial list filter choices; count covers only the three nullable selections, so crop plus partner
 * gives 2, whatever showSyncEnabled is.
 */
package com.belvania.fieldtrials.mvvm.repository.model

class TrialFilterData(val selectedCrop: String? = null, val selectedCustomer: String? = null, val selectedPartner: String? = null, val showSyncEnabled: Boolean = false) {
    val count: Int
        get() = listOfNotNull(selectedCrop, selectedCustomer, selectedPartner).count()
}
