/*
 * Hosts the send-feedback screen by inflating its data-binding layout and handing the binding the
 * view model and the view lifecycle owner, so bound values follow the view rather than the
 * fragment. Outside callers attach callbacks through addListener.
 */
package com.belvania.fieldtrials.mvvm.ui.sendfeedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.belvania.fieldtrials.databinding.FragmentSendFeedbackBinding
import com.belvania.fieldtrials.mvvm.viewmodel.sendfeedback.SendFeedbackViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SendFeedbackFragment : Fragment() {

    private val viewModel: SendFeedbackViewModel by viewModel()
    private lateinit var binding: FragmentSendFeedbackBinding

    /**
     * Forwards the callback unchanged to SendFeedbackViewModel.registerListener; this fragment
     * keeps no reference to it.
     */
    fun addListener(listener: () -> Unit) {
        viewModel.registerListener(listener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSendFeedbackBinding.inflate(inflater, container, false)

        binding.also {
            it.lifecycleOwner = viewLifecycleOwner
            it.viewModel = viewModel
        }
        return binding.root
    }

}
