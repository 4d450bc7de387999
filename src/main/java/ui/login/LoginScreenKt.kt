/*
 * Builds the Compose sign-in screen from a LoginViewModel's state flow. The screen shows either a
 * TOTP verification step or a login form, with a dimmed progress overlay on top while loading. It
 * adds tenant-picker, forgot-password and device-compromised dialogs whenever their state flags
 * are set. Every view reads the same state through collectAsState and reports user actions back
 * through view-model calls, so what is visible changes only when the view model emits new state.
 * Labels come either from a message resolver keyed by MessageKey or from text properties on the
 * view model, and the forgot-password dialog keeps its own local copy of the email.
 */
package ui.login

import app.mfa.MfaVerificationViewModel
import app.core.MessageResolver as Logger
import app.core.MessageKey
import app.core.format as resolve
import com.elberix.evrivel.quicktrialscore.networking.models.response.TenantPublicData
import app.signin.LoginProvider
import app.signin.LoginState
import app.ui.compose.Strings
import screens.LocalLoginBranding
import totp.verification.TotpVerificationScreen
import login.LoginViewModel
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import com.belvania.fieldtrials.R
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject

/**
 * Label for the login form's email field; the forgot-password dialog resolves the same key through
 * its own function.
 */
@Composable
private fun emailHintText(stringProvider: Logger) {
    Text(
        text = stringProvider.resolve(MessageKey.LOGIN_EMAIL_HINT),
    )
}

/**
 * Label for the login form's password field.
 */
@Composable
private fun passwordHintText(stringProvider: Logger) {
    Text(
        text = stringProvider.resolve(MessageKey.LOGIN_PASSWORD_HINT),
    )
}

/**
 * Full width is needed so that TextAlign.End places the text at the right edge of the 260 dp
 * button, rather than at the end of a text box that wraps its content.
 */
@Composable
private fun forgotPasswordText(stringProvider: Logger) {
    val text = stringProvider.resolve(MessageKey.LOGIN_FORGOT_PASSWORD)
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.primary,
        textAlign = TextAlign.End,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Renders entirely from the collected state. onChangeServer is only forwarded to the form's
 * change-server button and does nothing by default.
 */
@Composable
fun LoginScreen(viewModel: LoginViewModel, onChangeServer: () -> Unit = {}) {
    val state by viewModel.state.collectAsState()
    val branding = LocalLoginBranding.current

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        viewModel.start()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // While showMfaVerification is true the form is not composed at all. The MFA view model is
        // fetched from Koin only in this branch, and a null resolver info becomes empty. The last
        // two arguments are callbacks that call loadTenants and onCreateAccount on this view
        // model.
        if (state.showMfaVerification) {
            val mfaViewModel = koinInject<MfaVerificationViewModel>()
            TotpVerificationScreen(
                mfaViewModel,
                state.mfaResolverInfo.orEmpty(),
                state.mfaAvailableFactors,
                { viewModel.loadTenants() },
                { viewModel.onCreateAccount() },
            )
        } else {
            LoginFormContent(viewModel, branding, onChangeServer)
        }
        // Declared after the content inside the same Box, so the overlay is drawn above whichever
        // of the form or the TOTP screen is showing.
        if (state.isLoading) {
            LoadingOverlay()
        }
    }
    // The dialogs sit outside the Box and each depends on one flag, so several can be composed at
    // once if the view model sets more than one. Dismissing the tenant picker calls resetState.
    if (state.showTenantPicker) {
        TenantPickerDialog(
            viewModel = viewModel,
            tenants = state.tenantOptions,
            onDismiss = { viewModel.resetState() },
        )
    }
    // The dialog is seeded with the login email, or with an empty string when that email is null.
    if (state.showForgotPassword) {
        ForgotPasswordDialog(
            viewModel = viewModel,
            message = state.email.orEmpty(),
        )
    }
    // Closing calls onRetryAction rather than hiding the dialog locally; it disappears only when
    // the view model clears showDeviceCompromisedDialog.
    if (state.showDeviceCompromisedDialog) {
        DeviceCompromisedDialog(onDismiss = { viewModel.onRetryAction() })
    }
}

@Composable
private fun forgotPasswordEmailHint(stringProvider: Logger) {
    Text(text = stringProvider.resolve(MessageKey.LOGIN_EMAIL_HINT))
}

@Composable
private fun forgotPasswordTitle(stringProvider: Logger) {
    Text(text = stringProvider.resolve(MessageKey.LOGIN_FORGOT_PASSWORD_TITLE))
}

/**
 * A full-size box tinted with the surface color at 32% alpha and centering a spinner. It has no
 * click handling of its own.
 */
@Composable
private fun LoadingOverlay() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.32f)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Collects the same state flow as LoginScreen, so it recomposes on its own. From top to bottom it
 * shows: the tappable logo, an optional change-server button, a divider and description, the
 * provider buttons, the "or" divider, the password form, any error, then the privacy link and the
 * version text.
 */
@Composable
private fun LoginFormContent(viewModel: LoginViewModel, branding: LoginBrandingProvider, onChangeServer: () -> Unit) {
    val stringProvider = Strings.stringProvider.current
    val loginState by viewModel.state.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo composable comes from the branding provider; taps on it are reported to
        // onLogoTap.
        Box(modifier = Modifier.clickable { viewModel.onLogoTap() }) {
            branding.logo()
        }
        if (loginState.isChangeServerVisible) {
            TextButton(onClick = onChangeServer) {
                Text(text = stringResource(R.string.change_server))
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 2.dp,
            color = MaterialTheme.colorScheme.primary,
        )
        branding.appDescription()
        Spacer(modifier = Modifier.weight(1f))
        // Each enabled external provider gets a button followed by a 16 dp gap. The three blocks
        // differ only in the label key and in the LoginProvider passed to onProviderSelected, and
        // their icons carry no content description.
        if (loginState.isSignInWithGoogleEnabled) {
            SignInButton(
                stringProvider.resolve(MessageKey.LOGIN_SIGN_IN_WITH_GOOGLE),
                { Icon(Icons.Default.AccountCircle, contentDescription = null) },
                { viewModel.onProviderSelected(LoginProvider.GOOGLE) },
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        if (loginState.isSignInWithAppleEnabled) {
            SignInButton(
                stringProvider.resolve(MessageKey.LOGIN_SIGN_IN_WITH_APPLE),
                { Icon(Icons.Default.AccountCircle, contentDescription = null) },
                { viewModel.onProviderSelected(LoginProvider.APPLE) },
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        if (loginState.isSignInWithMicrosoftEnabled) {
            SignInButton(
                stringProvider.resolve(MessageKey.LOGIN_SIGN_IN_WITH_MICROSOFT),
                { Icon(Icons.Default.AccountCircle, contentDescription = null) },
                { viewModel.onProviderSelected(LoginProvider.MICROSOFT) },
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        // The divider depends only on isReauthenticateAttempt, not on whether any provider button
        // or the password form is shown.
        if (!loginState.isReauthenticateAttempt) {
            OrDivider()
            Spacer(modifier = Modifier.height(16.dp))
        }
        // Email and password are held in the view model. Each keystroke goes through
        // onEmailChanged or onPasswordChanged, and each field then shows the value read back from
        // state, with null shown as empty.
        if (loginState.isSignInWithPasswordEnabled) {
            val password = loginState.password.orEmpty()
            // The email field is disabled during a reauthentication attempt, while the password
            // field below stays editable.
            OutlinedTextField(
                value = loginState.email.orEmpty(),
                onValueChange = { viewModel.onEmailChanged(it) },
                modifier = Modifier.width(260.dp),
                enabled = !loginState.isReauthenticateAttempt,
                label = { emailHintText(stringProvider) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Pressing Done on the keyboard makes the same onProviderSelected(PASSWORD) call as
            // the email sign-in button below.
            OutlinedTextField(
                value = password,
                onValueChange = { viewModel.onPasswordChanged(it) },
                modifier = Modifier.width(260.dp),
                label = { passwordHintText(stringProvider) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { viewModel.onProviderSelected(LoginProvider.PASSWORD) }),
                singleLine = true,
            )
            // This call to onForgotPassword takes no argument. The dialog's submit action uses the
            // overload that takes the typed email.
            TextButton(
                onClick = { viewModel.onForgotPassword() },
                modifier = Modifier.width(260.dp),
            ) {
                forgotPasswordText(stringProvider)
            }
            Spacer(modifier = Modifier.height(8.dp))
            SignInButton(
                stringProvider.resolve(MessageKey.LOGIN_SIGN_IN_WITH_EMAIL),
                { Icon(Icons.Default.Email, contentDescription = null) },
                { viewModel.onProviderSelected(LoginProvider.PASSWORD) },
            )
        }
        // A null or blank message shows nothing, so setting an empty string removes the error
        // line.
        val error = loginState.errorMessage
        if (!error.isNullOrBlank()) {
            Text(
                text = error,
                modifier = Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        // The URL comes from viewModel.args and is opened through the platform URI handler on
        // tap.
        PrivacyPolicyLink(viewModel.args.privacyPolicyUrl)
        // The version label is read from the view model and drawn in the outline color.
        Text(
            text = viewModel.versionText,
            modifier = Modifier.padding(8.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Kept at 260 dp to match the form fields, with two equal-weight lines on either side of the
 * italic label.
 */
@Composable
private fun OrDivider() {
    val stringProvider = Strings.stringProvider.current
    Row(
        modifier = Modifier.width(260.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.outline)
        Text(
            text = stringProvider.resolve(MessageKey.LOGIN_OR_DIVIDER),
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.outline)
    }
}

@Composable
private fun PrivacyPolicyLink(url: String) {
    val stringProvider = Strings.stringProvider.current
    val uriHandler = LocalUriHandler.current
    val text = stringProvider.resolve(MessageKey.LOGIN_PRIVACY_POLICY)
    // The URL annotation spans the whole label, so a tap at any character offset falls inside it.
    val annotated = buildAnnotatedString {
        pushStringAnnotation(tag = "URL", annotation = url)
        withStyle(
            style = SpanStyle(
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
            ),
        ) {
            append(text)
        }
        pop()
    }
    // On tap, looks up "URL" annotations at the tapped offset and opens the first one through the
    // URI handler; if there is no match, nothing happens.
    ClickableText(
        text = annotated,
        modifier = Modifier.padding(8.dp),
        onClick = { offset ->
            annotated.getStringAnnotations("URL", offset, offset)
                .firstOrNull()
                ?.let { uriHandler.openUri(it.item) }
        },
    )
}

/**
 * A modal whose only button runs the caller's onDismiss.
 */
@Composable
private fun DeviceCompromisedDialog(onDismiss: () -> Unit) {
    val stringProvider = Strings.stringProvider.current
    AlertDialog(
        // Tapping outside or pressing back does not close the dialog; only the close button does.
        onDismissRequest = {},
        title = {
            deviceCompromisedTitle(stringProvider)
        },
        text = {
            deviceCompromisedMessage(stringProvider)
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                deviceCompromisedCloseButton(stringProvider)
            }
        },
    )
}

/**
 * The close label, the title and the message each resolve their own DEVICE_COMPROMISED key.
 */
@Composable
private fun deviceCompromisedCloseButton(stringProvider: Logger) {
    Text(text = stringProvider.resolve(MessageKey.DEVICE_COMPROMISED_CLOSE))
}

@Composable
private fun deviceCompromisedTitle(stringProvider: Logger) {
    Text(text = stringProvider.resolve(MessageKey.DEVICE_COMPROMISED_TITLE))
}

@Composable
private fun deviceCompromisedMessage(stringProvider: Logger) {
    Text(text = stringProvider.resolve(MessageKey.DEVICE_COMPROMISED_MESSAGE))
}

/**
 * Shows one of two dialogs depending on the list. An empty list gets the view model's
 * emptyTenantListError and a single button that calls onDismiss. A non-empty list gets a title and
 * the tenants with an empty confirm slot, so it offers no button and closes only by dismissal or
 * by the view model clearing showTenantPicker.
 */
@Composable
private fun TenantPickerDialog(
    viewModel: LoginViewModel,
    tenants: List<TenantPublicData>,
    onDismiss: () -> Unit,
) {
    if (tenants.isEmpty()) {
        AlertDialog(
            onDismissRequest = onDismiss,
            text = {
                Text(text = viewModel.emptyTenantListError)
            },
            confirmButton = {
                TextButton(onClick = onDismiss) {
                    tenantPickerCancelButton(viewModel)
                }
            },
        )
    } else {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = {
                tenantPickerTitle(viewModel)
            },
            text = {
                tenantPickerList(tenants, viewModel)
            },
            confirmButton = {},
        )
    }
}

/**
 * The empty-list button's label comes from viewModel.okText.
 */
@Composable
private fun tenantPickerCancelButton(viewModel: LoginViewModel) {
    Text(text = viewModel.okText)
}

@Composable
private fun tenantPickerTitle(viewModel: LoginViewModel) {
    Text(text = viewModel.selectTenantTitle)
}

/**
 * A scrollable column with one full-width button per tenant, in list order. Picking one calls
 * selectTenant with that entry; the dialog does not close itself and stays open until the state
 * changes.
 */
@Composable
private fun tenantPickerList(tenants: List<TenantPublicData>, viewModel: LoginViewModel) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        for (tenant in tenants) {
            TextButton(
                onClick = { viewModel.selectTenant(tenant) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                tenantItemLabel(tenant)
            }
        }
    }
}

/**
 * Shows tenant.name aligned to the start of the button.
 */
@Composable
private fun tenantItemLabel(tenant: TenantPublicData) {
    Text(text = tenant.name, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Start)
}

/**
 * Title, body and buttons all read forgotState, so they switch together between the entry form and
 * the sent confirmation when isForgotPasswordSent changes. Dismissing calls resetErrors.
 */
@Composable
private fun ForgotPasswordDialog(viewModel: LoginViewModel, message: String) {
    val stringProvider = Strings.stringProvider.current
    val forgotState by viewModel.state.collectAsState()
    // The field is seeded from the email only when the dialog first composes. Later changes to the
    // login state's email do not reach it while the dialog stays open. Closing and reopening the
    // dialog seeds it again, because the dialog leaves composition when showForgotPassword goes
    // false.
    val email = remember { mutableStateOf(message) }

    AlertDialog(
        onDismissRequest = { viewModel.resetErrors() },
        title = {
            forgotPasswordTitle(stringProvider)
        },
        text = {
            forgotPasswordBody(stringProvider, email, viewModel, forgotState)
        },
        confirmButton = {
            forgotPasswordContent(viewModel, forgotState, stringProvider, email)
        },
        dismissButton = {
            forgotPasswordCancelSection(viewModel, forgotState, stringProvider)
        },
    )
}

/**
 * Once the email has been sent, the confirm button becomes OK and calls resetErrors. Before that,
 * it submits the locally edited email, not the login email held in state.
 */
@Composable
private fun forgotPasswordContent(
    viewModel: LoginViewModel,
    state: LoginState,
    stringProvider: Logger,
    email: MutableState<String>,
) {
    if (state.isForgotPasswordSent) {
        TextButton(onClick = { viewModel.resetErrors() }) {
            forgotPasswordOkButton(stringProvider)
        }
    } else {
        TextButton(onClick = { viewModel.onForgotPassword(email.value) }) {
            forgotPasswordSubmitButton(stringProvider)
        }
    }
}

@Composable
private fun forgotPasswordOkButton(stringProvider: Logger) {
    Text(text = stringProvider.resolve(MessageKey.OK))
}

@Composable
private fun forgotPasswordSubmitButton(stringProvider: Logger) {
    Text(text = stringProvider.resolve(MessageKey.LOGIN_FORGOT_PASSWORD_SUBMIT))
}

/**
 * Cancel is shown only before sending, so after success OK is the dialog's only button.
 */
@Composable
private fun forgotPasswordCancelSection(viewModel: LoginViewModel, state: LoginState, stringProvider: Logger) {
    if (!state.isForgotPasswordSent) {
        TextButton(onClick = { viewModel.resetErrors() }) {
            forgotPasswordCancelButton(stringProvider)
        }
    }
}

@Composable
private fun forgotPasswordCancelButton(stringProvider: Logger) {
    Text(text = stringProvider.resolve(MessageKey.CANCEL))
}

/**
 * The text field edits only the local email state. The view model sees the value only when Submit
 * or the keyboard Done action passes it to onForgotPassword.
 */
@Composable
private fun forgotPasswordBody(
    stringProvider: Logger,
    email: MutableState<String>,
    viewModel: LoginViewModel,
    state: LoginState,
) {
    Column {
        if (state.isForgotPasswordSent) {
            Text(text = stringProvider.resolve(MessageKey.LOGIN_FORGOT_PASSWORD_SUCCESS))
        } else {
            Text(text = stringProvider.resolve(MessageKey.LOGIN_FORGOT_PASSWORD_MESSAGE))
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { forgotPasswordEmailHint(stringProvider) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = { viewModel.onForgotPassword(email.value) },
                ),
                singleLine = true,
            )
            // forgotPasswordError is shown under the field in small error text when it is neither
            // null nor blank.
            val error = state.forgotPasswordError
            if (!error.isNullOrBlank()) {
                Text(
                    text = error,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
