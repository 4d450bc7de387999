/*
 * Shows the TOTP step of multi-factor sign-in, driven entirely by the view model's uiState.
 * Resolver info and enrolled factors are handed to the view model once, when the screen first
 * composes; after that, every user action goes back through the view model rather than to the
 * caller. A second effect watches the state and turns Verified and Cancelled into the caller's
 * callbacks. The body switches on the current state to pick one of the private sub-screens. The
 * code-entry sub-screen accepts digits only, at most six of them, and enables submit only at
 * exactly six.
 */
package totp.verification

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.core.LabelFormatter
import app.core.MessageKey
import app.mfa.MfaVerificationViewModel
import app.mfa.VerificationState
import app.signin.MfaEnrolledFactor
import app.ui.compose.Strings

/**
 * TOTP verification step UI.
 */
@Composable
fun TotpVerificationScreen(
    viewModel: MfaVerificationViewModel,
    resolverInfo: String,
    availableFactors: List<MfaEnrolledFactor>,
    onVerificationComplete: () -> Unit,
    onCancel: () -> Unit,
) {
    val messageResolver = Strings.stringProvider.current
    // The by delegate reads the collected value, so each new uiState emission recomposes this
    // function and restarts the state-keyed effect below.
    val state by viewModel.uiState.collectAsState()

    // Keyed on Unit, this runs once when the screen enters composition, not on recomposition, so
    // later changes to resolverInfo or availableFactors are not passed on.
    LaunchedEffect(Unit) {
        viewModel.onResolverReady(resolverInfo, availableFactors)
    }

    // Re-run on every state change. Verified hands control to the caller, and Cancelled is the
    // exit signal, so it triggers onCancel.
    LaunchedEffect(state) {
        // The callbacks run inside a coroutine after composition, never during it; a Verified
        // state both draws SuccessContent and calls onVerificationComplete in the same pass.
        when (state) {
            is VerificationState.Verified -> onVerificationComplete()
            is VerificationState.Cancelled -> onCancel()
            else -> Unit
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = LabelFormatter.format(messageResolver, MessageKey.MFA_TWO_FACTOR_AUTHENTICATION),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // Capturing state in a local val lets the branches smart-cast it to read message and
        // availableFactors. Cancelled draws nothing because the effect above has already handed
        // control to onCancel.
        when (val current = state) {
            is VerificationState.Idle -> LoadingContent()
            is VerificationState.AwaitingCode ->
                VerificationCodeInput(
                    onSubmit = { code, factorId -> viewModel.verifyCode(code, factorId) },
                    onCancel = { viewModel.cancelVerification() },
                    availableFactors = current.availableFactors,
                )
            is VerificationState.Verifying -> VerifyingContent()
            is VerificationState.VerificationError ->
                VerificationCodeInput(
                    onSubmit = { code, factorId -> viewModel.verifyCode(code, factorId) },
                    onCancel = { viewModel.cancelVerification() },
                    message = current.message,
                    availableFactors = current.availableFactors,
                )
            is VerificationState.Verified -> SuccessContent()
            is VerificationState.Error ->
                ErrorContent(
                    message = current.message,
                    onCancel = { viewModel.cancelVerification() },
                )
            is VerificationState.Cancelled -> {}
        }
    }
}

/**
 * Code-entry form reused for AwaitingCode and VerificationError. It holds its own code text and
 * selected factor, and reports both through onSubmit as the code plus the selected factor's uid.
 */
@Composable
private fun VerificationCodeInput(
    availableFactors: List<MfaEnrolledFactor>,
    onSubmit: (code: String, factorId: String?) -> Unit,
    onCancel: () -> Unit,
    message: String? = null,
) {
    val messageResolver = Strings.stringProvider.current
    // The two when branches are separate call sites, so moving from AwaitingCode to
    // VerificationError starts a fresh form: an empty code and the first factor selected again.
    var code by remember { mutableStateOf("") }
    // Unkeyed remember: the first factor is chosen only on first composition, and it is null when
    // the list is empty, which makes the submitted factorId null.
    var selectedFactor by remember { mutableStateOf(availableFactors.firstOrNull()) }

    Text(
        text = LabelFormatter.format(messageResolver, MessageKey.MFA_ENTER_CODE_FROM_APP),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(vertical = 16.dp),
        textAlign = TextAlign.Center
    )

    // The picker appears only for two or more factors; with exactly one, that factor stays
    // selected without being shown.
    if (availableFactors.size > 1) {
        Text(
            text = LabelFormatter.format(messageResolver, MessageKey.MFA_SELECT_AUTHENTICATOR),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        availableFactors.forEach { factor ->
            val isSelected = selectedFactor?.uid == factor.uid
            val shape = RoundedCornerShape(8.dp)
            val borderColor = if (isSelected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.outline
            }
            // Modifier order matters: clip comes before border and clickable so the ripple stays
            // inside the rounded shape, and the inner padding comes after clickable so the padded
            // area is still tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(shape)
                    .border(1.dp, borderColor, shape)
                    .clickable { selectedFactor = factor }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The radio button and the whole row set the same state, so tapping either one
                // selects the factor.
                RadioButton(
                    selected = isSelected,
                    onClick = { selectedFactor = factor }
                )
                Text(
                    text = factor.displayName
                        ?: LabelFormatter.format(messageResolver, MessageKey.MFA_AUTHENTICATOR_APP_DEFAULT),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
        }
        Spacer(Modifier.size(16.dp))
    }

    OutlinedTextField(
        value = code,
        onValueChange = { input: String -> if (input.length <= 6 && input.all { it.isDigit() }) code = input },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(LabelFormatter.format(messageResolver, MessageKey.MFA_VERIFICATION_CODE)) },
        isError = message != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )

    // The message from VerificationError appears under the field and also puts the field itself
    // into its error style.
    if (message != null) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(vertical = 8.dp)
        )
    }

    Spacer(Modifier.size(16.dp))

    // Enabled only at exactly six characters; for example, "12345" keeps the button disabled.
    Button(
        onClick = { onSubmit(code, selectedFactor?.uid) },
        modifier = Modifier.fillMaxWidth(),
        enabled = code.length == 6
    ) {
        Text(LabelFormatter.format(messageResolver, MessageKey.MFA_VERIFY_BUTTON))
    }

    Spacer(Modifier.size(8.dp))

    // Cancel goes to viewModel.cancelVerification, not to the caller. The screen's own onCancel is
    // called only by the effect once the state is Cancelled.
    OutlinedButton(
        onClick = onCancel,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(LabelFormatter.format(messageResolver, MessageKey.CANCEL))
    }
}

/**
 * Shown while the state is Verifying. It has no buttons, so the user can neither resubmit nor
 * cancel until the state changes.
 */
@Composable
private fun VerifyingContent() {
    val messageResolver = Strings.stringProvider.current
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.size(16.dp))
        Text(LabelFormatter.format(messageResolver, MessageKey.MFA_VERIFYING_CODE))
    }
}

/**
 * Terminal error view for VerificationState.Error: it shows the message with Cancel as the only
 * action, with no way to re-enter a code.
 */
@Composable
private fun ErrorContent(message: String, onCancel: () -> Unit) {
    val messageResolver = Strings.stringProvider.current
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(16.dp),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.size(16.dp))
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(LabelFormatter.format(messageResolver, MessageKey.CANCEL))
        }
    }
}

/**
 * Placeholder shown while the state is Idle.
 */
@Composable
private fun LoadingContent() {
    val messageResolver = Strings.stringProvider.current
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.size(16.dp))
        Text(LabelFormatter.format(messageResolver, MessageKey.LOADING))
    }
}

/**
 * Shown for Verified while the effect calls onVerificationComplete, so how long it stays visible
 * depends on what that callback does.
 */
@Composable
private fun SuccessContent() {
    val messageResolver = Strings.stringProvider.current
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "✓",
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.size(16.dp))
        Text(
            text = LabelFormatter.format(messageResolver, MessageKey.MFA_VERIFICATION_SUCCESS),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
    }
}
