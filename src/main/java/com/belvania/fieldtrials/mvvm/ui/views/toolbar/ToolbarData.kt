/*
 * Toolbar settings: a title and subtitle, plus an optional menu resource, click handler, search
 * view and back action, each defaulting to null.
 */
package com.belvania.fieldtrials.mvvm.ui.views.toolbar

import android.view.MenuItem

import com.belvania.fieldtrials.mvvm.viewmodel.triallist.SearchViewData

class ToolbarData(
    val title: String,
    val subTitle: String,
    val menuLayout: Int? = null,
    val menuClickListener: ((MenuItem) -> Boolean)? = null,
    val searchViewData: SearchViewData? = null,
    val backNavigation: (() -> Unit)? = null
)
