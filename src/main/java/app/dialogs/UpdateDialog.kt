package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import androidx.core.content.ContextCompat
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.DialogUpdateBinding

/**
 * Tells the user that a newer version is in the store. Each of the three choices closes the
 * dialog and then runs its callback.
 */
class UpdateDialog private constructor(
    private val activity: Activity,
    private val onUpdate: () -> Unit,
    private val onLater: () -> Unit,
    private val onIgnore: () -> Unit
) {
    private fun build(): AlertDialog {
        val binding = DialogUpdateBinding.inflate(activity.layoutInflater)
        lateinit var dialog: AlertDialog

        with(binding) {
            iconView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_warning))
            titleText.setText(R.string.update_available_title_no_remaining)
            messageText.setText(R.string.update_available_message)
            // As in the other update dialogs, cancelButton is the update action.
            cancelButton.setOnClickListener {
                dialog.dismiss()
                onUpdate()
            }
            confirmButton.setOnClickListener {
                dialog.dismiss()
                onLater()
            }
        }

        dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setNeutralButton(R.string.update_ignore_version) { _, _ -> onIgnore() }
            .create()
        return dialog
    }

    companion object {
        fun create(activity: Activity, onUpdate: () -> Unit, onLater: () -> Unit, onIgnore: () -> Unit): AlertDialog =
            UpdateDialog(activity, onUpdate, onLater, onIgnore).build()
    }
}
