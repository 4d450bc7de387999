/*
 * Pairs an active filter count with a click action.
 */
package com.belvania.fieldtrials.mvvm.ui.views.filtermenu

class FilterMenuData(val filterCount: Int,
                     val onClickListener: () -> Unit
)
