/*
 * Draws a fixed-size elevated sign-in button in the theme's primary colours, showing the caller's
 * icon, a small gap, then the text.
 */
package ui.login

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SignInButton(
    text: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, and the 260dp by 40dp size is chained after it; the click
    // handler is passed straight through.
    ElevatedButton(
        onClick = onClick,
        modifier = modifier
            .width(260.dp)
            .height(40.dp),
        colors = ButtonDefaults.elevatedButtonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        )
    ) {
        icon()
        // Keeps a 10dp gap between the icon and the label in the button's content row.
        Spacer(Modifier.width(10.dp))
        Text(text)
    }
}
