/*
 * Holds the text, visibility and optional button labels and callbacks for an alert dialog; each
 * callback takes a DialogInterface and an Int, like DialogInterface.OnClickListener.
 */
package com.belvania.fieldtrials.mvvm.ui.views.alertdialog

import android.content.DialogInterface

class AlertDialogData(val title: String,
                      val message: String,
                      val visible: Boolean,
                      val negativeButtonText: String? = null,
                      val positiveButtonText: String? = null,
                      val onNegativeButtonClicked: ((DialogInterface, Int) -> Unit)? = null,
                      val onPositiveButtonClicked: ((DialogInterface, Int) -> Unit)? = null
) {

    companion object {
        /**
         * Hidden dialog with no buttons or callbacks, as every optional field keeps its null
         * default.
         */
        fun defaultValue() = AlertDialogData("", "", false)
    }
}
