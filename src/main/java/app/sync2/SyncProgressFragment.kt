/*
 * Shows sync progress from a view model scoped to the activity, and passes button presses to the
 * host activity. onViewCreated sets the progress view to three steps. It then collects uiState
 * while the view is started and refreshes the texts, indicators and action button on each
 * emission. The button handler maps the action text resource of the current state to a
 * SyncProgressActions callback, so the label and the action come from the same field.
 */
package app.sync2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.FragmentSyncBinding
import com.belvania.fieldtrials.utils.FragmentViewBindingDelegate
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class SyncProgressFragment : Fragment() {
    private val binding: FragmentSyncBinding by FragmentViewBindingDelegate(FragmentSyncBinding::class.java, this)

    private val viewModel: SyncScreenViewModel by activityViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_sync, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        binding.progressView.setSyncVersionNumberOfSteps(3)
        // Runs in the view lifecycle scope inside repeatOnLifecycle(STARTED), so collection stops
        // when the view goes below STARTED and restarts on the next start.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { uiState ->
                    with(binding) {
                        hintText.setText(uiState.progressStep)
                        progressView.updateState(
                            uiState.isComplete,
                            uiState.isFailed,
                            uiState.progressActionRes,
                        )

                        progressBar.isVisible = uiState.isBusy

                        image.isVisible = uiState.isComplete

                        statusText.isVisible = uiState.isBusy
                        // A completed sync hides the detail text even when a message exists; in
                        // every other state bindMessage decides from the message's nullness.
                        when {
                            uiState.isComplete -> {
                                detailText.isInvisible = true
                            }
                            else -> bindMessage(detailText, uiState.message)
                        }

                        bindActionButton(button, uiState.actionTextRes)
                    }
                }
            }
        }

        binding.button.setOnClickListener { v ->
            onActionButtonClicked(v)
        }
    }

    private fun onActionButtonClicked(view: View) {
        // Reads the state at click time, so the action matches the label that the latest state put
        // on the button.
        val actionTextRes = viewModel.uiState.value.actionTextRes

        // If the activity does not implement SyncProgressActions, callback is null and the safe
        // calls below do nothing.
        val callback = activity as? SyncProgressActions

        when (actionTextRes) {
            R.string.sync_download_open, R.string.login -> {
                callback?.onOpenAppRequested()
            }

            R.string.progress_error_button -> {
                callback?.onCloseRequested()
            }

            R.string.progress_error_redo -> {
                callback?.onRetryRequested()
            }

            else -> {
                // No callback runs for a null or unmatched resource; only a warning is logged.
                if (actionTextRes == null) {
                    SentryLogcatAdapter.w(
                        "SyncProgressFragment",
                        "Action text resource is null",
                    )
                } else {
                    SentryLogcatAdapter.w(
                        "SyncProgressFragment",
                        "Unknown action text resource: ${getString(actionTextRes)}",
                    )
                }
            }
        }
    }

    private fun bindActionButton(
        view: TextView,
        @StringRes textResource: Int?,
    ) {
        // isInvisible keeps the button's layout space when there is no action, so nearby views do
        // not shift.
        view.isInvisible = textResource == null
        if (textResource != null) {
            view.setText(textResource)
        }
    }

    private fun bindMessage(
        view: TextView,
        message: String?,
    ) {
        // A null message hides the view but keeps its space, and the previous text is left in
        // place.
        view.isInvisible = message == null
        message?.let { view.text = it }
    }

    // Implemented by the host activity to handle the action button.
    interface SyncProgressActions {
        /**
         * Called when the button shows progress_error_redo.
         */
        fun onRetryRequested()

        fun onCloseRequested()

        /**
         * Called for sync_download_open or login.
         */
        fun onOpenAppRequested()
    }

    companion object
}
