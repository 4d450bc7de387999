/*
 * Shows the trial filter screen by inflating its data-binding layout, giving it the
 * TrialFilterViewModel from Koin, and logging a screen-opened analytics event. The view model and
 * analytics are resolved lazily on first use in onCreateView, and the binding is only valid after
 * that method has run.
 */
package com.belvania.fieldtrials.mvvm.ui.trialfilter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.analytics.ScreenName
import com.belvania.fieldtrials.databinding.FragmentTrialFilterBinding
import com.belvania.fieldtrials.mvvm.viewmodel.trialfilter.TrialFilterViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class TrialFilterFragment : Fragment() {

    private val viewModel: TrialFilterViewModel by viewModel()

    private val analytics: EvriVelAnalyticsInterface by inject()

    private lateinit var binding: FragmentTrialFilterBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTrialFilterBinding.inflate(inflater, container, false)
        // Uses the view's lifecycle, not the fragment's, so bound observers stop when the view is
        // destroyed.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        // Runs on every view creation, so a view rebuilt after returning from the back stack logs
        // again.
        analytics.logEvent(AnalyticEvents.ScreenOpened(ScreenName.TRIAL_FILTER_V2))
        return binding.root
    }
}
