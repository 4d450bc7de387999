/*
 * Supplies the login screen's branding as Compose content: a centred description text and a logo
 * image. The text for both comes from the injected MessageResolver through LabelFormatter.
 */
package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import app.core.MessageKey
import app.core.MessageResolver
import app.core.LabelFormatter
import com.belvania.fieldtrials.R
import androidx.compose.ui.text.style.TextAlign
import ui.login.LoginBrandingProvider

class LoginBrandingContent(
    private val stringProvider: MessageResolver
) : LoginBrandingProvider {

    @Composable
    override fun appDescription() {
        // The explicit 28 sp font size takes precedence over the size in the headlineSmall style,
        // which still supplies the other text attributes. The text has 32 dp of padding on each
        // side and 8 dp above and below.
        Text(
            text = LabelFormatter.format(stringProvider, MessageKey.LOGIN_APP_DESCRIPTION),
            modifier = Modifier.padding(start = Dp(32f), top = Dp(8f), end = Dp(32f), bottom = Dp(8f)),
            fontSize = 28.sp,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall
        )
    }

    @Composable
    override fun logo() {
        // Size is applied before padding, so the 16 dp top padding sits inside the 112 dp box. The
        // image is therefore drawn in roughly 112 by 96 dp.
        Image(
            painter = painterResource(R.drawable.logo_icon2),
            contentDescription = LabelFormatter.format(stringProvider, MessageKey.LOGIN_IMAGE_LOGO_DESC),
            modifier = Modifier.size(Dp(112f)).padding(top = Dp(16f))
        )
    }
}
