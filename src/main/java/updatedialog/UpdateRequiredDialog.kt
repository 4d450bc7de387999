/*
 * Shows a non-cancelable dialog saying that an update is required. It reuses the same layout as
 * the update-available dialog, but with a red warning icon and no dismiss button. The one
 * remaining button sends a tap event and opens the store, and each resume sends a screen event.
 */
package updatedialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import analytics.ScreenName
import app.messages.android.UpdateNotice
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.DialogUpdateBinding
import org.koin.android.ext.android.inject

/**
 * A dialog to notify the user that an update is required.
 */
class UpdateRequiredDialog : DialogFragment() {

    private val viewModel: AnalyticsEventSink by inject()

    override fun onResume() {
        super.onResume()

        viewModel.trackEvent(
            AnalyticEvent.ScreenEvent(
                screenName = ScreenName.UPDATE_REQUIRED_DIALOG
            )
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        val inflater = activity.layoutInflater
        val binding = DialogUpdateBinding.inflate(inflater)

        with(binding) {
            iconView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_warning_red
                )
            )
            messageText.setText(R.string.update_required_message)
            titleText.setText(R.string.update_required_title)
            // In this layout cancelButton is the update action.
            cancelButton.setOnClickListener(::onUpdateClicked)
            // With the dismiss button hidden and isCancelable false, the user has no way to close
            // the dialog from inside it.
            confirmButton.visibility = View.GONE
        }

        return AlertDialog.Builder(activity)
            .setView(binding.root)
            .create()
            ?: throw IllegalStateException("Activity cannot be null")
    }

    private fun onUpdateClicked(view: View) {
        viewModel.trackEvent(
            AnalyticEvent.TapEvent(
                screenName = ScreenName.UPDATE_REQUIRED_DIALOG,
                elementName = "update_button",
            )
        )

        // The dialog is not dismissed here, so it is still shown when the user comes back from the
        // store.
        UpdateNotice.openStore(requireActivity())
    }

    companion object {

        /**
         * Returns a new instance of the [UpdateRequiredDialog] that can be
         * displayed to the user to notify it that an update is required.
         */
        fun newInstance(): UpdateRequiredDialog {
            return UpdateRequiredDialog().apply {
                // Setting this to false stops back press and outside taps from closing the dialog.
                this.isCancelable = false
            }
        }
    }
}
