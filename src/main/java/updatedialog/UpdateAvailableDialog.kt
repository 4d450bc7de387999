/*
 * Shows a cancelable dialog telling the user that an update is available, with a title that
 * includes the remaining days when at least one is left. newInstance stores the day count in the
 * fragment arguments, and onCreateDialog reads it back before inflating the shared update layout
 * and wiring both buttons. Each resume and each button tap sends an analytics event through the
 * injected sink. The later button then dismisses the dialog, while the update button opens the
 * store.
 */
package updatedialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import analytics.ScreenName
import app.messages.android.UpdateNotice
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.DialogUpdateBinding
import org.koin.android.ext.android.inject

/**
 * A dialog to notify the user that an update is available.
 */
class UpdateAvailableDialog : DialogFragment() {

    private val viewModel: AnalyticsEventSink by inject()

    /**
     * Runs on every resume, so a screen event is sent again each time the dialog comes back into
     * view, for example after returning from the store.
     */
    override fun onResume() {
        super.onResume()

        viewModel.trackEvent(
            AnalyticEvent.ScreenEvent(
                screenName = ScreenName.UPDATE_AVAILABLE_DIALOG
            )
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // getInt returns 0 for a missing key, so this throw is reached only when arguments itself
        // is null.
        val remainingDays = arguments?.getInt(REMAINING_DAYS_ARGS)
            ?: throw IllegalStateException("Remaining days not provided")

        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        val inflater = activity.layoutInflater
        val binding = DialogUpdateBinding.inflate(inflater)

        with(binding) {
            iconView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_warning
                )
            )

            messageText.setText(R.string.update_available_message)

            // A count of 3 fills 3 into the title; 0 or any negative count falls through to the
            // title without a number.
            if (remainingDays >= 1) {
                titleText.text = getString(R.string.update_available_title_with_remaining, remainingDays)
            } else {
                titleText.setText(R.string.update_available_title_no_remaining)
            }

            confirmButton.setOnClickListener(::onLaterClicked)
            // In this layout, cancelButton is the update action and confirmButton is the dismiss
            // action.
            cancelButton.setOnClickListener(::onUpdateClicked)
        }

        return AlertDialog.Builder(activity)
            .setView(binding.root)
            .create()
            ?: throw IllegalStateException("Activity cannot be null")
    }

    private fun onLaterClicked(view: View) {
        viewModel.trackEvent(
            AnalyticEvent.TapEvent(
                screenName = ScreenName.UPDATE_AVAILABLE_DIALOG,
                elementName = "later_button",
            )
        )

        // Only the later action dismisses the dialog; the update action leaves it showing.
        dismiss()
    }

    private fun onUpdateClicked(view: View) {
        viewModel.trackEvent(
            AnalyticEvent.TapEvent(
                screenName = ScreenName.UPDATE_AVAILABLE_DIALOG,
                elementName = "update_button",
            )
        )

        UpdateNotice.openStore(requireActivity())
    }

    companion object {
        private const val REMAINING_DAYS_ARGS = "remainingDays"

        /**
         * Returns a new instance of the [UpdateAvailableDialog] that can be
         * displayed.
         *
         * @param remainingDays the number of days to display to the user.
         *
         * @return the update available dialog.
         */
        fun newInstance(remainingDays: Int): UpdateAvailableDialog {
            return UpdateAvailableDialog().apply {
                this.arguments =
                    bundleOf(REMAINING_DAYS_ARGS to remainingDays)
                // Being cancelable lets back press or an outside tap close the dialog without
                // either button, and no tap event is sent then.
                this.isCancelable = true
            }
        }
    }
}
