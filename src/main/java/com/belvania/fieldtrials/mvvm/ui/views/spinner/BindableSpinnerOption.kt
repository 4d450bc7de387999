/*
 * A spinner option whose name is also its displayed text.
 */
package com.belvania.fieldtrials.mvvm.ui.views.spinner

class BindableSpinnerOption(
    val id: String?,
    val name: String,
    val selected: Boolean = false
) {
    override fun toString(): String {
        return name
    }
}
