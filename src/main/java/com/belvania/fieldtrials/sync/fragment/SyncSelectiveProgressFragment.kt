package com.belvania.fieldtrials.sync.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.FragmentSyncBinding
import com.belvania.fieldtrials.utils.FragmentViewBindingDelegate
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/**
 * Fragment responsible for displaying the sync progress UI.
 * This fragment observes a [SyncSelectiveProgressViewModel] to get the latest state
 * and updates the UI accordingly. It also handles user interactions with the action button.
 */
class SyncSelectiveProgressFragment : Fragment() {

    companion object {
        private const val TAG = "SyncProgressFragment"
    }

    private val binding: FragmentSyncBinding by FragmentViewBindingDelegate(FragmentSyncBinding::class.java, this)
    /**
     * Shared with the host activity, so the state outlives this fragment's view and is seen by
     * anything else using the same view model.
     */
    private val syncViewModel: SyncSelectiveProgressViewModel by activityViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    /**
     * Called immediately after [onCreateView] has returned, but before any saved state has been
     * restored in to the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One-time setup of the number of steps shown by the SyncProgressView.
        binding.syncProgressView.setSyncVersionNumberOfSteps(3)

        // Launch a coroutine tied to the Fragment's view lifecycle.
        // repeatOnLifecycle ensures that we only collect the flow when the view is at least STARTED,
        // and automatically pause/resume collection when the lifecycle state changes.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                syncViewModel.uiState.collect { state ->
                    binding.tvTitle.text = state.title

                    // Update the custom sync progress view with the current state values.
                    binding.syncProgressView.setState(
                        isCompleteSync = state.isSyncComplete,
                        isError = state.isError,
                        progressStep = state.progressStep
                    )

                    // The progress bar and the keep-open hint share one flag, so they always show
                    // together.
                    binding.progressBar.visibility =
                        if (state.showProgress) View.VISIBLE else View.GONE
                    binding.ivSyncSucess.visibility =
                        if (state.isSyncComplete) View.VISIBLE else View.GONE
                    binding.tvKeepAppOpen.visibility =
                        if (state.showProgress) View.VISIBLE else View.GONE
                    // Hide the status message if the sync is complete
                    if (state.isSyncComplete) {
                        // INVISIBLE rather than GONE keeps the message's space, so the layout
                        // doesn't shift when it hides.
                        binding.tvMessage.visibility = View.INVISIBLE
                    } else {
                        binding.tvMessage.showTextIfNotNull(state.message)
                    }

                    binding.btnAction.showTextIfNotNull(state.actionTextRes)

                }
            }
        }
        // Registered once per view, outside the collector, so new emissions don't add more
        // listeners.
        binding.btnAction.setOnClickListener {
            // Reads the current state at click time instead of the last collected one, so the
            // action always matches what the state holds now, even if collection is paused.
            val latestState = syncViewModel.uiState.value
            val actionResId = latestState.actionTextRes

            // The button's action is chosen by its label resource, so a new label needs a branch
            // here; otherwise a click only logs a warning.
            when (actionResId) {
                R.string.login -> {
                    (activity as? SyncSelectiveProgressActionListener)?.onLoginClicked()
                }

                R.string.sync_again -> {
                    (activity as? SyncSelectiveProgressActionListener)?.onSyncAgainClicked()
                }

                R.string.done -> {
                    (activity as? SyncSelectiveProgressActionListener)?.onOkClicked()
                }

                else -> {
                    if (actionResId == null) {
                        Log.w(TAG, "Action text resource is null")
                    } else {
                        // Resolves the resource to its text so the log shows a readable label
                        // instead of an ID.
                        Log.w(
                            TAG, "Unknown action text resource: ${getString(actionResId)}"
                        )
                    }
                }
            }
        }
    }

    /**
     * Shows the TextView if the string resource ID is not null and sets its text.
     *
     * @param textResource the string resource ID to display; if null, the TextView is hidden.
     */
    private fun TextView.showTextIfNotNull(textResource: Int?) {
        visibility = if (textResource == null) View.INVISIBLE else View.VISIBLE
        // On null the old text is left in place and is only hidden.
        textResource?.let { setText(it) }
    }

    /**
     * Shows the TextView if the text is not null and sets its text.
     *
     * @param text the text to display; if null, the TextView is hidden.
     */
    private fun TextView.showTextIfNotNull(text: String?) {
        visibility = if (text == null) View.INVISIBLE else View.VISIBLE
        text?.let { setText(it) }
    }

    /**
     * Interface for the container Activity to handle actions triggered by the
     * button in this Fragment.
     */
    interface SyncSelectiveProgressActionListener {
        fun onOkClicked()
        fun onSyncAgainClicked()
        fun onLoginClicked()
    }
}
