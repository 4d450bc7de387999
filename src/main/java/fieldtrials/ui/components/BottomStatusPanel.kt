/*
 * Provides two bottom app bars: one offers an app upgrade, and the other shows a status label with
 * a sync button. Both bars use 12dp horizontal and zero vertical content padding. Neither bar
 * holds state, and each tap goes straight to the callback passed in.
 */
package fieldtrials.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvania.fieldtrials.R

@Composable
fun AppUpdateBanner(onUpgrade: () -> Unit) {
    BottomAppBar(
        containerColor = colorResource(R.color.white_indigo),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
    ) {
        // This is the only weighted child, so its 0.55 weight still claims all the width left over
        // after the button.
        Text(
            text = stringResource(R.string.status_new_version),
            modifier = Modifier.weight(0.55f),
            color = Color(0xFF7B7B7B),
        )
        TextButton(onClick = onUpgrade) {
            // The label is a literal uppercased at runtime rather than a string resource.
            Text(text = "Upgrade".uppercase())
        }
    }
}

@Composable
fun BottomStatusPanel(label: String, onSync: () -> Unit) {
    // The height is fixed at 80dp instead of the bar's default.
    BottomAppBar(
        modifier = Modifier.height(80.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
    ) {
        Text(
            text = label,
            color = Color(0xFF7B7B7B),
        )
        // The spacer absorbs all free width, pushing the button to the far end.
        Spacer(modifier = Modifier.weight(1f))
        TextButton(onClick = onSync) {
            Text(text = "Call Splunk".uppercase())
        }
    }
}
