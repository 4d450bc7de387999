package com.belvania.fieldtrials.mvvm.ui.views.list

import androidx.annotation.LayoutRes

interface ListItemData {

    val id: String
    /**
     * Defaults to 0; override when one list mixes different layouts.
     */
    val viewType: Int
        get() = 0

    // A property, as the items (TrialItemData, VisitItemData) override it.
    @get:LayoutRes
    val layoutId: Int
}
