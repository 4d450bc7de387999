package com.belvania.fieldtrials.mvvm.ui.views.spinner

/**
 * The data of the spinner options to be shown and the listener to be notified
 */
class BindableSpinnerData(
    val options: List<BindableSpinnerOption>,
    val listener: (BindableSpinnerOption?) -> Unit
)
