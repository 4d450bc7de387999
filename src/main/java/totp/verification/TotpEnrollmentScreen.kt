/*
 * Draws the TOTP enrollment flow as a function of the view model's uiState, with each
 * MfaEnrollmentState mapped to one block of content in a scrolling, centred column. Buttons call
 * back into the view model, which moves the state on. Enrollment starts when the screen enters
 * composition, and reaching Verified reports success to the caller through onEnrolled. CodeEntry
 * shows the QR code, which qrBitmap draws from the session's URI with ZXing, and collects the code
 * and device name that verifyCode receives.
 */
package totp.verification

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import app.core.LabelFormatter
import app.core.MessageKey
import app.mfa.MfaEnrollmentState
import app.mfa.MfaEnrollmentViewModel
import app.signin.EnrollmentSession
import app.ui.compose.EvriVelTopAppBar
import app.ui.compose.Strings
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Adds a TOTP factor (the "add authentication method" step of [MfaManagementScreen]): the email check when the
 * address is not verified yet, the QR code and key for the authenticator app, the code and an optional device
 * name, which [MfaEnrollmentViewModel.verifyCode] completes.
 */
@Composable
fun TotpEnrollmentScreen(
    viewModel: MfaEnrollmentViewModel,
    onEnrolled: () -> Unit,
    onReauthClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    // text resolves a MessageKey against the provider current at this point of composition, so
    // every branch below formats its labels the same way.
    val stringProvider = Strings.stringProvider.current
    // Collecting as state makes every new uiState value recompose the column, which is how the
    // when below switches content.
    val state by viewModel.uiState.collectAsState()
    fun text(key: MessageKey) = LabelFormatter.format(stringProvider, key)

    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition;
    // leaving and re-entering the screen starts enrollment again.
    LaunchedEffect(Unit) { viewModel.startEnrollment() }
    // Keyed on state, the effect reruns on every state change but calls onEnrolled only for
    // Verified. Meanwhile the Verified branch below shows the success text until the caller
    // reacts.
    LaunchedEffect(state) { if (state is MfaEnrollmentState.Verified) onEnrolled() }

    Scaffold(
        topBar = { EvriVelTopAppBar(title = text(MessageKey.MFA_SETUP_TWO_FACTOR), onNavigateBack = onBackClick) }
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Binding the value to current gives each branch the smart cast it needs to read that
            // state's fields, which the delegated state property cannot provide.
            when (val current = state) {
                is MfaEnrollmentState.Loading, is MfaEnrollmentState.Idle -> {
                    // Idle and Loading look the same, because there is nothing but progress to
                    // show until a secret exists.
                    CircularProgressIndicator()
                    Text(text(MessageKey.MFA_GENERATING_QR_CODE))
                }
                is MfaEnrollmentState.EmailVerificationRequired -> {
                    Text(current.message)
                    if (current.verificationSent) Text(text(MessageKey.MFA_EMAIL_VERIFICATION_SENT))
                    current.sendError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Button(onClick = { viewModel.sendEmailVerification() }) { Text(text(MessageKey.MFA_EMAIL_VERIFICATION_SEND_BUTTON)) }
                    // Disabled while a check is running, so further taps cannot start a second
                    // check.
                    TextButton(onClick = { viewModel.checkEmailVerified() }, enabled = !current.isChecking) {
                        Text(text(MessageKey.MFA_EMAIL_VERIFICATION_RECHECK))
                    }
                }
                is MfaEnrollmentState.ShowQrCode -> CodeEntry(current.totpInfo) { code, name -> viewModel.verifyCode(code, name) }
                // The view model takes a code only while the QR code is shown: trying again starts a new secret.
                is MfaEnrollmentState.VerificationError -> {
                    Text(current.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { viewModel.startEnrollment() }) { Text(text(MessageKey.MFA_TRY_AGAIN)) }
                }
                is MfaEnrollmentState.Verifying -> {
                    CircularProgressIndicator()
                    Text(text(MessageKey.MFA_VERIFYING_CODE))
                }
                is MfaEnrollmentState.Verified -> Text(text(MessageKey.MFA_ENROLLMENT_SUCCESS))
                is MfaEnrollmentState.ReauthenticationRequired -> {
                    Text(current.message)
                    // Reauthentication is left to the caller through onReauthClick; this screen
                    // only offers the button.
                    Button(onClick = onReauthClick) { Text(text(MessageKey.MFA_REAUTHENTICATE)) }
                }
                is MfaEnrollmentState.Error -> {
                    Text(current.message, color = MaterialTheme.colorScheme.error)
                    // Any other failure offers the same restart as a failed code, requesting a
                    // fresh secret rather than retrying the old one.
                    Button(onClick = { viewModel.startEnrollment() }) { Text(text(MessageKey.MFA_TRY_AGAIN)) }
                }
            }
        }
    }
}

/** The QR code and key of the pending secret, and the fields for the authenticator's code and the device name. */
@Composable
private fun CodeEntry(session: EnrollmentSession, onVerify: (code: String, displayName: String?) -> Unit) {
    val stringProvider = Strings.stringProvider.current
    fun text(key: MessageKey) = LabelFormatter.format(stringProvider, key)
    // Code and device name live in this composable's remembered state, so they are lost once the
    // state leaves ShowQrCode, for example after a VerificationError.
    var code by remember { mutableStateOf("") }
    var deviceName by remember { mutableStateOf("") }
    // Keyed on the URI, the bitmap is encoded once per secret rather than on every keystroke that
    // recomposes the fields.
    val qrCode = remember(session.qrCodeUri) { qrBitmap(session.qrCodeUri) }

    Text(text(MessageKey.MFA_SCAN_QR_CODE_STEP), style = MaterialTheme.typography.bodyLarge)
    // The 400-pixel bitmap is scaled down to 200 dp.
    Image(qrCode.asImageBitmap(), contentDescription = text(MessageKey.MFA_QR_CODE_CONTENT_DESC), modifier = Modifier.size(200.dp))
    Text(text(MessageKey.MFA_ENTER_KEY_MANUALLY))
    // The key is shown as text for entering by hand when the code cannot be scanned.
    Text(session.secretKey, style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        value = code, onValueChange = { code = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        label = { Text(text(MessageKey.MFA_VERIFICATION_CODE)) },
    )
    OutlinedTextField(
        value = deviceName, onValueChange = { deviceName = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        label = { Text(text(MessageKey.MFA_DEVICE_NAME_OPTIONAL)) },
        placeholder = { Text(text(MessageKey.MFA_DEVICE_NAME_PLACEHOLDER)) },
    )
    // A blank device name becomes null, so the view model gets no name instead of whitespace. The
    // button stays disabled until the code has non-blank text, but the code itself is passed as
    // typed, without trimming.
    Button(onClick = { onVerify(code, deviceName.ifBlank { null }) }, enabled = code.isNotBlank()) {
        Text(text(MessageKey.MFA_VERIFY_AND_ENABLE))
    }
}

/**
 * Encodes content as a size by size QR matrix and copies it into an ARGB bitmap, one pixel per
 * matrix bit.
 */
private fun qrBitmap(content: String, size: Int = 400): Bitmap {
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    // Pixels are row-major: index it maps to column it % size and row it / size. With size 400,
    // index 401 is column 1 of row 1, and the matrix getter takes x before y to match.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
