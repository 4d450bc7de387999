/*
 * Builds a one-button storage warning dialog whose OK button runs nothing itself; the caller's
 * onDismiss runs from the dismiss listener, so it fires however the dialog is closed.
 */
package com.belvania.fieldtrials.views.alerts

import android.app.AlertDialog
import android.content.Context
import com.belvania.fieldtrials.R

class StorageAlert {

    companion object {

        fun create(context: Context,
                   onDismiss: () -> Unit
        ): AlertDialog {
            return AlertDialog.Builder(context).also {

                it.setTitle(R.string.warning)
                it.setMessage(R.string.storage_alert_message)
                it.setNeutralButton(R.string.ok) { _, _ ->

                }
                it.setOnDismissListener {
                    onDismiss()
                }

            }.create()
        }
    }
}
