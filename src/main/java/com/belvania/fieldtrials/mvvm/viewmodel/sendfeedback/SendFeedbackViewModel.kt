/*
 * Backs the send-feedback screen. Text passed to onMessageChanged goes into a subject, and the
 * send button's label, colour and enabled flag are derived from it as LiveData. The toolbar's
 * navigation action and a finished send both leave through navigateBack, which prefers a
 * registered listener over the back use case. Sending copies the latest text into the feedback
 * model before saving.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.sendfeedback

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.feedback.FeedbackModel
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.base.toLiveData
import com.belvania.fieldtrials.mvvm.ui.views.button.AppCompatButtonData
import com.belvania.fieldtrials.mvvm.usecase.navigation.CloseSoftKeyboardUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.NavigateBackUseCase
import io.reactivex.rxjava3.subjects.BehaviorSubject
import toolbar.ToolbarViewModel

internal class SendFeedbackViewModel(
    resourceProvider: ResourceProviderInterface,
    private val navigateBackUseCase: NavigateBackUseCase,
    private val closeSoftKeyboardUseCase: CloseSoftKeyboardUseCase,
    private val feedbackModel: FeedbackModel
): ViewModel() {

    /**
     * Starts as the empty string, so the button is first derived in its disabled, grey state
     * before any typing; onSaveClicked reads its latest value.
     */
    private val currentMessage = BehaviorSubject.createDefault("")

    val toolbarData by lazy {
        MutableLiveData<ToolbarViewModel>().apply {
            value = ToolbarViewModel(
                title = resourceProvider.getString(R.string.send_feedback),
                subtitle = "",
                navigationAction = { navigateBack() }
            )
        }
    }

    val saveButtonData: LiveData<AppCompatButtonData> = currentMessage.map {
        // isNotBlank treats whitespace-only text as empty: "  " gives grey_500 and false as the
        // last argument, while "ok" gives accent and true.
        val textColorRes =
            if (it.isNotBlank()) R.color.accent
            else R.color.grey_500
        AppCompatButtonData(
            resourceProvider.getString(R.string.send),
            { onSaveClicked() },
            textColorRes,
            it.isNotBlank()
        )
    }.toLiveData()

    /** Called instead of the back use case where a host (the Compose graph) closes this screen. */
    private var listener: (() -> Unit)? = null

    /**
     * Each call replaces the previous listener; only one is held.
     */
    fun registerListener(listener: () -> Unit) {
        this.listener = listener
    }

    private fun navigateBack() {
        // A registered listener's invoke returns Unit, not null, so the back use case runs only
        // when no listener is set.
        listener?.invoke() ?: navigateBackUseCase.execute()
    }

    fun onMessageChanged(message: CharSequence) {
        currentMessage.onNext(message.toString())
    }

    private fun onSaveClicked() {
        // FeedbackModel.save() refuses blank text, for which the button is also disabled. It saves
        // (the draft goes to the server with the sync it starts), closes the keyboard, then
        // navigates back.
        currentMessage.value?.run {
            feedbackModel.message = this
            feedbackModel.save()
            closeSoftKeyboardUseCase.execute()
            navigateBack()
        }
    }
}
