/*
 * One row of the by-visit trial list, tied to a fixed default layout, where a click reports the
 * row's id through the supplied callback.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.triallist

import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.ui.views.list.ListItemData

class VisitItemData(
    override val id: String,
    val title: String,
    val isNextToCollect: Boolean,
    val date: String?,
    val sites: CharSequence?,
    val missingMeasurements: String?,
    private val onItemClick: (String) -> Unit,
    override val layoutId: Int = R.layout.item_view_triallist_by_visit,
    ): ListItemData {

    /**
     * This passes the row's own id, so a single callback can serve every row.
     */
    fun itemClicked() {
        onItemClick(id)
    }

}
