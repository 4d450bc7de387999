/*
 * Bundles a search field's hint text with its submit and text-change callbacks.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.triallist

class SearchViewData(
    val hint: String,
    val onQueryTextSubmit: (String) -> Boolean,
    val onQueryTextChange: (String) -> Boolean,
)
