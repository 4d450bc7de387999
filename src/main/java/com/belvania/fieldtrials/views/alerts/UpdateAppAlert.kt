/*
 * Builds the three-choice update prompt, logging which button was pressed and then calling the
 * matching callback; the dialog takes no other action.
 */
package com.belvania.fieldtrials.views.alerts

import android.app.AlertDialog
import android.content.Context
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.utils.LogUtils

class UpdateAppAlert {

    companion object {

        fun create(
            context: Context,
            onAccept: () -> Unit,
            onDismiss: () -> Unit,
            onDoNotRemind: () -> Unit
        ): AlertDialog {
            return AlertDialog.Builder(context).also {

                it.setTitle(R.string.update_alert_title)
                it.setMessage(R.string.update_alert_message)
                it.setPositiveButton(R.string.update_alert_accept) { _, _ ->
                    LogUtils.i("Update Alert", "Accept")
                    onAccept()
                }
                // A button press also dismisses the dialog, but backing out or touching outside
                // calls none of the three callbacks, since no dismiss or cancel listener is set.
                it.setNeutralButton(R.string.update_alert_dismiss) { _, _ ->
                    LogUtils.i("Update Alert", "Dismiss")
                    onDismiss()
                }
                it.setNegativeButton(R.string.update_alert_do_not_remind) { _, _ ->
                    LogUtils.i("Update Alert", "Don't remind me")
                    onDoNotRemind()
                }

            }.create()
        }
    }
}
