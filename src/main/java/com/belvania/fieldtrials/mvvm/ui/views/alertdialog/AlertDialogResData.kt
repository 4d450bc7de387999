/*
 * Same dialog model, but with string resource ids in place of text, so whatever shows it must
 * resolve each id through a Context first.
 */
package com.belvania.fieldtrials.mvvm.ui.views.alertdialog

import android.content.DialogInterface
import com.belvania.fieldtrials.R

class AlertDialogResData(val title: Int,
                      val message: Int,
                      val visible: Boolean,
                      val negativeButtonText: Int? = null,
                      val positiveButtonText: Int? = null,
                      val onNegativeButtonClicked: ((DialogInterface, Int) -> Unit)? = null,
                      val onPositiveButtonClicked: ((DialogInterface, Int) -> Unit)? = null
) {

    companion object {
        /**
         * Hidden, buttonless default whose title and message both point at R.string.empty.
         */
        fun defaultValue() = AlertDialogResData(R.string.empty, R.string.empty, false)
    }
}
