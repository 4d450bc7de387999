/*
 * Shows a fixed message screen whose title, subtitle and button label are string resource ids put
 * into the arguments by one of the two factory methods. onCreateView reads those ids back and
 * binds them. The button's action depends only on the label id: the update label opens the store,
 * and every other label finishes the host activity.
 */
package com.belvania.fieldtrials.sync.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.FragmentSyncMessageBinding
import com.belvania.fieldtrials.utils.StoreUtils

class SyncMessageFragment : Fragment() {

  companion object {
    /**
     * These keys hold string resource ids, which are written with putInt and read back with
     * getInt.
     */
    private const val ARG_TITLE = "title"
    private const val ARG_SUBTITLE = "subtitle"
    private const val ARG_BUTTON_TEXT = "button_text"

    @JvmStatic
    fun newLicenseExpiredFragment(): SyncMessageFragment {
      // The arguments are set here, before the fragment is attached; creating the fragment with
      // its bare constructor leaves them null.
      return SyncMessageFragment().apply {
        arguments = Bundle().apply {
          putInt(ARG_TITLE, R.string.license_expired)
          putInt(ARG_SUBTITLE, R.string.sync_error_tenant_expired)
          putInt(ARG_BUTTON_TEXT, R.string.close)
        }
      }
    }

    @JvmStatic
    fun newUpdateAppFragment(): SyncMessageFragment {
      return SyncMessageFragment().apply {
        arguments = Bundle().apply {
          putInt(ARG_TITLE, R.string.update_app)
          putInt(ARG_SUBTITLE, R.string.update_app_description)
          putInt(ARG_BUTTON_TEXT, R.string.update_app_button)
        }
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val binding = FragmentSyncMessageBinding.inflate(inflater, container, false)

    arguments?.let { args ->
      binding.titleText.setText(args.getInt(ARG_TITLE))
      binding.messageText.setText(args.getInt(ARG_SUBTITLE))
      val buttonTextRes = args.getInt(ARG_BUTTON_TEXT)
      binding.button.setText(buttonTextRes)

      binding.button.setOnClickListener {
        // The label id also chooses the action: newUpdateAppFragment's id opens the store, while
        // any other id, such as close from the licence factory, finishes the activity.
        if (buttonTextRes == R.string.update_app_button) {
          // Open Play Store
          activity?.let { activity ->
            StoreUtils.openGooglePlayWithBrowserFallback(activity)
          }
        } else {
          // Close the activity
          activity?.finish()
        }
      }
    } ?: run {
      // This is reached only when the arguments bundle is null, so the view is never built without
      // its texts.
      throw IllegalStateException("No arguments provided")
    }

    return binding.root
  }
}
