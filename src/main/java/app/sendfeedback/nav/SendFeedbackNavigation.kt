/*
 * Provides a navigation destination that hosts the feedback fragment's view layout inside Compose.
 * The graph builder maps the route type to the screen and passes in popping the back stack as the
 * back action. The NavController extension navigates to that same route.
 */
package app.sendfeedback.nav

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidViewBinding
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.belvania.fieldtrials.databinding.SendFeedbackLayoutBinding
import com.belvania.fieldtrials.mvvm.ui.sendfeedback.SendFeedbackFragment

@Composable
fun SendFeedbackScreen(
    onBack: () -> Unit
) {
    // The scaffold's content padding is applied to the inflated view so the view is laid out
    // inside that padding.
    Scaffold { padding ->
        AndroidViewBinding(
            SendFeedbackLayoutBinding::inflate,
            modifier = Modifier.padding(padding)
        ) {
            // Hand the back action to the hosted fragment
            feedbackFragment.getFragment<SendFeedbackFragment>().addListener(onBack)
        }
    }
}

fun NavController.navigateToSendFeedbackScreen() {
    navigate(SendFeedbackScreenRoute)
}

fun NavGraphBuilder.addSendFeedbackScreen(navController: NavController) {
    composable<SendFeedbackScreenRoute> {
        // When the fragment invokes the listener it was given, this destination is popped off the
        // back stack.
        SendFeedbackScreen(
            onBack = navController::popBackStack
        )
    }
}
