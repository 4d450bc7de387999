/*
 * Builds full-width notice strips that pair a message with up to two text buttons. The two
 * wrappers fill the general Banner from string resources, each passing sync as the first action
 * and either revert or dismiss as the second. Banner holds no state and reports taps only through
 * the callbacks it is given.
 */
package fieldtrials.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvania.fieldtrials.R

/**
 * onSync becomes the rightmost button and onRevert the one to its left.
 */
@Composable
fun TrialSelectionChangeBanner(onRevert: () -> Unit, onSync: () -> Unit) {
    Banner(
        message = stringResource(R.string.status_trials_selected_changed),
        firstLabel = stringResource(R.string.action_sync_now),
        secondLabel = stringResource(R.string.action_revert_selection),
        firstAction = onSync,
        secondAction = onRevert,
    )
}

/**
 * onSync becomes the rightmost button and onDismiss the one to its left.
 */
@Composable
fun TrialVersionChangeBanner(onSync: () -> Unit, onDismiss: () -> Unit) {
    Banner(
        message = stringResource(R.string.status_trial_versions_changed),
        firstLabel = stringResource(R.string.action_sync_now),
        secondLabel = stringResource(R.string.action_dismiss),
        firstAction = onSync,
        secondAction = onDismiss,
    )
}

/**
 * The opt-in is needed because FlowRow is marked with ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Banner(
    message: String,
    firstLabel: String? = null,
    secondLabel: String? = null,
    firstAction: () -> Unit = {},
    secondAction: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.white_indigo))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both children are weighted, so the width inside the padding is split 55/45. For example,
        // a 400dp row minus 16dp of padding leaves 384dp, giving the message about 211dp and the
        // buttons about 173dp.
        Text(
            text = message,
            modifier = Modifier.weight(0.55f),
            fontSize = 14.sp,
        )
        // If both buttons do not fit in their 45% share, they wrap onto a second line and stay
        // aligned to the end.
        FlowRow(
            modifier = Modifier.weight(0.45f),
            horizontalArrangement = Arrangement.End,
        ) {
            // The second action is shown first, the first action last
            if (secondLabel != null) {
                // A null label omits its button entirely, so its action, which defaults to a
                // no-op, is never wired up.
                TextButton(onClick = secondAction) {
                    // Labels are uppercased when drawn. This button is forced to black, while the
                    // first button keeps the TextButton default colour.
                    Text(text = secondLabel.uppercase(), color = Color.Black)
                }
            }
            if (firstLabel != null) {
                TextButton(onClick = firstAction) {
                    Text(text = firstLabel.uppercase())
                }
            }
        }
    }
}
