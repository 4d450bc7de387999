/*
 * Hosts the full-screen choice image picker as a screen: createView builds a ComposeView that
 * renders ChoiceImageFullscreenView from the choices that have an image. A pick flows back through
 * the private onChoiceSelected, which logs a tap event, passes the id to the caller's callback and
 * then leaves through the app bar presenter.
 */
package views

import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import analytics.ScreenName
import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import com.belvania.fieldtrials.appbar.AppBarPresenter
import com.belvania.fieldtrials.views.widgets.helpers.Choice
import org.koin.java.KoinJavaComponent
import screens.ActionListener

internal class ChoiceImageFullscreenPresenter(
    private val appBarPresenter: AppBarPresenter,
    private val title: String,
    private val choices: List<Choice>,
    private val selectedIndex: Int,
    private val onChoiceSelected: (String) -> Unit
) : ActionListener {

    /**
     * Resolved lazily through Koin, so the sink is looked up on the first tracked tap.
     */
    private val tracker: AnalyticsEventSink by KoinJavaComponent.inject(AnalyticsEventSink::class.java)

    @Composable
    private fun ChoiceImageContent() {
        // Only choices with an image become pages; each page reports the choice's id (its code).
        val choices = choices.filter { it.image != null }
            .map { model.Choice(it.name ?: "", it.image.path, null, it.getCode() ?: "") }
            // The call inside the lambda resolves to the private member function rather than the
            // constructor callback, so each pick is tracked and the screen closed as well as
            // reported.
            ChoiceImageFullscreenView(
                title,
                choices,
                selectedIndex,
                onChoiceSelected = { url -> onChoiceSelected(url) },
                onBackPressed = { onBack() })
    }


    private fun onChoiceSelected(choice: String) {
        tracker.trackEvent(
            AnalyticEvent.TapEvent(
                screenName = ScreenName.CHOICE_IMAGE_FULLSCREEN,
                elementName = "select",
                parameters = mutableMapOf("value" to choice),
            ),
        )

        onChoiceSelected.invoke(choice)
        // Runs after the callback, so the caller receives the value before the screen is left.
        onBack()
    }

    private fun onBack() {
        appBarPresenter.onBack()
    }

    override fun createView(context: Context?): View {
        // Throws if no Context is passed.
        return ComposeView(context!!).apply {
            setContent {
                ChoiceImageContent()
            }
        }
    }

}
