/*
 * Renders the by-visit page that TrialListPagerAdapter creates for position 1. It inflates its
 * data-binding layout, attaches the TrialListByVisitViewModel from Koin, and ties bound values to
 * the view's lifecycle.
 */
package com.belvania.fieldtrials.mvvm.ui.triallist.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.belvania.fieldtrials.databinding.FragmentTrialListByVisitBinding
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByVisitViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TrialListByVisitFragment : Fragment() {

    /**
     * Created lazily when onCreateView binds it, and kept across configuration changes.
     */
    private val viewModel: TrialListByVisitViewModel by viewModel()

    private lateinit var binding: FragmentTrialListByVisitBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTrialListByVisitBinding.inflate(inflater, container, false)
        // Lets bound observers stop when this page's view is destroyed by the pager.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }
}
