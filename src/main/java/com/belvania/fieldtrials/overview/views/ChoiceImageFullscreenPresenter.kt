/*
 * Shows a Compose screen that presents only the choices with an image, fullscreen. Selecting one
 * logs a tap event, passes the value to the caller's callback and then goes back through the app
 * bar presenter, while closing only goes back.
 */
package com.belvania.fieldtrials.overview.views

import android.content.Context
import android.view.View
import androidx.compose.ui.platform.ComposeView
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.analytics.ScreenName
import com.belvania.fieldtrials.appbar.AppBarPresenter
import com.belvania.fieldtrials.router.RouterPresenter
import com.belvania.fieldtrials.views.widgets.helpers.Choice
import org.koin.java.KoinJavaComponent

class ChoiceImageFullscreenPresenter(
    private val appBarPresenter: AppBarPresenter,
    private val title: String,
    private val choices: List<Choice>,
    private val selectedIndex: Int,
    private val onChoiceSelected: (value: String) -> Unit
) : RouterPresenter {

    /**
     * Resolved lazily from Koin, so the lookup happens the first time a selection is logged.
     */
    private val analytics: EvriVelAnalyticsInterface by KoinJavaComponent.inject(EvriVelAnalyticsInterface::class.java)

    override fun openView(context: Context?): View {
        // Throws if the router passes a null context.
        val view = ComposeView(context!!)
        view.setContent {
            // The selected index is remapped onto the filtered list by counting image-bearing
            // choices before it: for A(image), B(none), C(image) with selectedIndex 2, take(2)
            // gives A and B, only A has an image, so index 1 selects C. The callback runs before
            // onBack, so the caller receives the value before the screen closes.
            ChoiceImageFullscreenView(
                title = title,
                // Only choices that carry an image can be shown fullscreen
                choices = choices.filter { it.image != null },
                selectedIndex = choices.take(selectedIndex).count { it.image != null },
                onChoiceSelected = { value ->
                    analytics.logEvent(AnalyticEvents.TapEvent(
                        ScreenName.CHOICE_IMAGE_FULLSCREEN,
                        "select",
                        mutableMapOf(Pair("value", value))
                    ))
                    onChoiceSelected(value)
                    appBarPresenter.onBack()
                },
                onClose = {
                    appBarPresenter.onBack()
                }
            )
        }
        return view
    }
}
