/*
 * Draws sync progress from the uiState flow of an activity-scoped view model and passes button
 * taps to the host activity through SyncProgressActionListener. Collection starts in onViewCreated
 * under the view lifecycle, so the bound views are updated only while that view is at least
 * STARTED. The click handler reads the current uiState value and picks the callback from
 * actionTextRes. Because the label and the action come from the same field, the button always does
 * what its text says.
 */
package com.belvania.fieldtrials.sync.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.FragmentSyncBinding
import com.belvania.fieldtrials.utils.FragmentViewBindingDelegate
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class SyncProgressFragment : Fragment() {
  val binding: FragmentSyncBinding by FragmentViewBindingDelegate(FragmentSyncBinding::class.java, this)

  /**
   * activityViewModel shares one instance with the host activity's scope, so the activity and this
   * fragment see the same state.
   */
  val syncViewModel: SyncProgressViewModel by activityViewModel()

  /**
   * The host activity must implement this interface; otherwise the safe casts below give null and
   * button taps do nothing.
   */
  interface SyncProgressActionListener {
    fun onLoginClicked()
    fun onSyncAgainClicked()
    fun onOkClicked()
  }

  companion object {
    private const val TAG = "SyncProgressFragment"
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_sync, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.progressView.setSyncVersionNumberOfSteps(5)

    viewLifecycleOwner.lifecycleScope.launch {
      // The collector is cancelled when the view drops below STARTED and relaunched when it
      // returns, so no updates land on a stopped view.
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        syncViewModel.uiState.collect {
          binding.hintText.setText(it.title)
          binding.progressView.updateState(it.isSyncComplete, it.isError, it.progressStep)
          binding.progressBar.isVisible = it.showProgress
          binding.image.isVisible = it.isSyncComplete
          binding.statusText.isVisible = it.showProgress
          showTextIfNotNull(binding.detailText, it.messageRes)
          showTextIfNotNull(binding.button, it.actionTextRes)
        }
      }
    }

    binding.button.setOnClickListener {
      val state = syncViewModel.uiState.value
      // The action is keyed on the label resource, so a new label needs a branch here; otherwise a
      // tap only logs a warning.
      when (state.actionTextRes) {
        R.string.login -> (activity as? SyncProgressActionListener)?.onLoginClicked()
        R.string.sync_again -> (activity as? SyncProgressActionListener)?.onSyncAgainClicked()
        R.string.done -> (activity as? SyncProgressActionListener)?.onOkClicked()
        null -> Log.w(TAG, "Action text resource is null")
        else -> Log.w(TAG, "Unknown action text resource: ${getString(state.actionTextRes)}")
      }
    }
  }

  fun showTextIfNotNull(view: TextView, textResource: Int?) {
    // A null id uses INVISIBLE rather than GONE, so the view keeps its space in the layout and its
    // previous text is left unchanged.
    view.visibility = if (textResource == null) {
      View.INVISIBLE
    } else {
      View.VISIBLE
    }
    textResource?.let { view.setText(it) }
  }
}
