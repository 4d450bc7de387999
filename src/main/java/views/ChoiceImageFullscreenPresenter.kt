package views

import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import analytics.ScreenName
import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import appbar.AppBarPresenter
import di.ServiceLocator
import model.Choice
import presenter.ActionListener

/**
 * Full-screen pager for picking one choice by its image.
 */
internal class ChoiceImageFullscreenPresenter(
    private val appBarPresenter: AppBarPresenter,
    private val title: String,
    private val choices: List<Choice>,
    private val selectedIndex: Int,
    private val onChoiceSelected: (String) -> Unit
) : ActionListener {

    private val tracker: AnalyticsEventSink by ServiceLocator.inject(AnalyticsEventSink::class.java)

    @Composable
    private fun ChoiceImageContent() {
        // Only choices with an image URL become pages.
        val choices = choices.filter { it.imageUrl != null }
            ChoiceImageFullscreenView(
                title,
                choices,
                selectedIndex,
                onChoiceSelected = { url -> onChoiceSelected(url) },
                onBackPressed = { onBack() })
    }


    /**
     * Records the tap with the chosen stable id, passes it to the caller, then leaves the screen.
     */
    private fun onChoiceSelected(choice: String) {
        tracker.trackEvent(
            AnalyticEvent.TapEvent(
                screenName = ScreenName.CHOICE_IMAGE_FULLSCREEN,
                actionId = "select",
                params = mapOf("value" to choice),
            ),
        )

        // The caller gets the selection before navigating back, so one tap both selects and
        // closes.
        onChoiceSelected.invoke(choice)
        onBack()
    }

    private fun onBack() {
        appBarPresenter.navigateBack()
    }

    override fun createView(context: Context?): View {
        // A null context throws here.
        return ComposeView(context!!).apply {
            setContent {
                ChoiceImageContent()
            }
        }
    }

}
