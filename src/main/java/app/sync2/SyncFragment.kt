/*
 * Shows sync progress from a view model shared with the host activity, and forwards its single
 * action button to that activity. While the view is at least STARTED, it collects uiState and
 * pushes each state into the hint, the step indicator, the spinner, the success icon, the message
 * and the button. A tap reads the current state's action text resource and routes it to one of
 * three SyncActionListener callbacks. Taps therefore do nothing unless the host activity
 * implements that interface.
 */
package app.sync2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.messages.android.FragmentViewBindingDelegate
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.FragmentSyncBinding
import io.sentry.android.core.x0_2
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class SyncFragment : Fragment() {
    private val binding by FragmentViewBindingDelegate(FragmentSyncBinding::class.java, this)
    /**
     * Scoped to the activity, so the activity and this fragment see the same progress state.
     */
    private val viewModel: SyncProgressViewModel by activityViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates without attaching, since the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The step count is fixed at 5 before any state arrives, so progressStep values are read
        // against that total.
        binding.progressView.setSyncVersionNumberOfSteps(5)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on the next start,
            // so the views are not updated while stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    binding.hintText.setText(state.titleRes)
                    binding.progressView.setProgressState(
                        state.isSyncComplete,
                        state.isError,
                        state.progressStep
                    )
                    // The spinner and the keep-app-open hint both follow isIdle and appear
                    // together.
                    binding.progressBar.visibility = if (state.isIdle) View.VISIBLE else View.GONE
                    binding.ivSyncSucess.visibility = if (state.isSyncComplete) View.VISIBLE else View.GONE
                    binding.tvKeepAppOpen.visibility = if (state.isIdle) View.VISIBLE else View.GONE
                    setMessageText(
                        view = binding.tvMessage,
                        text = state.message
                    )
                    setActionText(
                        view = binding.btnAction,
                        textResource = state.actionTextRes
                    )
                }
            }
        }

        binding.btnAction.setOnClickListener(
            View.OnClickListener { event: View? ->
                this.onActionClicked(event)
            })
    }

    /**
     * INVISIBLE rather than GONE keeps the button's layout space, so nearby views do not shift
     * when the action disappears.
     */
    private fun setActionText(view: TextView, @StringRes textResource: Int?) {
        view.setVisibility(if (textResource == null) View.INVISIBLE else View.VISIBLE)
        if (textResource != null) {
            view.setText(textResource)
        }
    }

    /**
     * Same visibility rule as setActionText, keyed on a null message.
     */
    private fun setMessageText(view: TextView, text: String?) {
        view.setVisibility(if (text == null) View.INVISIBLE else View.VISIBLE)
        if (text != null) {
            view.setText(text)
        }
    }

    /**
     * Reads the state at tap time, not the state last rendered. If the host activity is not a
     * SyncActionListener, the tap is ignored without logging.
     */
    private fun onActionClicked(view: View?) {
        val actionTextResource: Int? = viewModel.uiState.value.actionTextRes

        // full_sync_button maps to onPrimaryAction, simple_sync_button to onSecondaryAction, and
        // download_data_button to onTertiaryAction.
        if (actionTextResource != null && actionTextResource == R.string.full_sync_button) {
            val activity = this.activity
            if (activity !is SyncActionListener) {
                return
            }
            activity.onPrimaryAction()
        } else if (actionTextResource != null && actionTextResource == R.string.simple_sync_button) {
            val activity = this.activity
            if (activity !is SyncActionListener) {
                return
            }
            activity.onSecondaryAction()
        } else if (actionTextResource != null && actionTextResource == R.string.download_data_button) {
            val activity = this.activity
            if (activity !is SyncActionListener) {
                return
            }
            activity.onTertiaryAction()
        } else if (actionTextResource == null) {
            x0_2.f("SyncProgressFragment", "Action text resource is null")
        } else {
            x0_2.f(
                "SyncProgressFragment",
                "Unknown action text resource: " + this.getString(actionTextResource)
            )
        }
    }

    /**
     * The host activity implements this to receive the three button actions.
     */
    interface SyncActionListener {
        fun onTertiaryAction()

        fun onSecondaryAction()

        fun onPrimaryAction()
    }

    companion object
}
