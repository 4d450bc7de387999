/*
 * Shows the user's enrolled second-factor methods and lets them add one or remove one, driven
 * entirely by the ManagementState that MfaManagementViewModel emits. The main composable collects
 * that state and picks one of several bodies: a loading spinner, the factor list, a list in
 * deleting mode, an error with retry, or a prompt to re-authenticate. Removal is a two-step flow:
 * a card's delete icon stores the factor in local state, which opens a confirmation dialog, and
 * only confirming calls unenrollFactor. Adding, going back and re-authenticating are passed to the
 * caller as callbacks.
 */
package totp.verification

import app.core.LabelFormatter
import app.core.MessageKey
import app.mfa.ManagementState
import app.mfa.MfaManagementViewModel
import app.signin.FactorType
import app.signin.MfaEnrolledFactor
import app.ui.compose.EvriVelTopAppBar
import app.ui.compose.Strings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Compose screen for managing user's MFA factors (TOTP/2FA)
 *
 * Allows users to:
 * - View existing 2FA factors
 * - Add new 2FA factors
 * - Delete existing factors
 *
 * @param viewModel The MfaManagementViewModel managing state
 * @param onAddFactor Callback to navigate to add factor screen
 * @param onReauthClick Callback to navigate to re-authentication screen
 * @param onBackClick Callback to navigate back
 */
@Composable
fun MfaManagementScreen(
    viewModel: MfaManagementViewModel,
    onAddFactor: () -> Unit,
    onReauthClick: () -> Unit = {},
    onBackClick: () -> Unit = {}
) {
    // Read once here from the composition local, then used for every label on this screen.
    val stringProvider = Strings.stringProvider.current
    // collectAsState recomposes the screen on each new state from the view model's flow, so the
    // when below always reflects the latest emission.
    val uiState by viewModel.stateFlow.collectAsState()
    // Holds the factor the user asked to remove. Null means no dialog; a non-null value shows the
    // confirmation dialog below. remember keeps it across recompositions but not across recreation
    // of the composition.
    var factorToDelete by remember { mutableStateOf<MfaEnrolledFactor?>(null) }

    // The dialog is drawn inside the Scaffold content but outside the state Column, so it stays
    // open whatever state the view model moves to while it is showing.
    Scaffold(
        topBar = {
            EvriVelTopAppBar(
                title = LabelFormatter.format(stringProvider, MessageKey.MFA_TWO_FACTOR_AUTHENTICATION),
                onNavigateBack = onBackClick
            )
        }
    ) { innerPadding ->
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // Binding uiState to a local val lets each branch smart-cast it and read state-specific
        // fields such as enrolledFactors or message.
        when (val state = uiState) {
            is ManagementState.Loading -> {
                // Loading shows only a spinner and its label; no factor data is drawn.
                LoadingContent()
            }

            is ManagementState.Success -> {
                // Tapping delete on a card only records the factor; nothing is removed until the
                // dialog is confirmed.
                EnrolledFactorsList(
                    factors = state.enrolledFactors,
                    onAddFactor = onAddFactor,
                    onDeleteFactor = { factorToDelete = it }
                )
            }

            is ManagementState.Unenrolling -> {
                // An empty list with isDeleting = true skips the empty-state view and shows a
                // spinner in place of the add button, so no cards and no add action appear while a
                // removal runs.
                EnrolledFactorsList(
                    factors = emptyList(),
                    onAddFactor = onAddFactor,
                    onDeleteFactor = {},
                    isDeleting = true
                )
            }

            is ManagementState.UnenrollError -> {
                // Retry for a failed removal calls retryAfterError, not loadFactors, so the view
                // model decides how to recover from an unenroll failure.
                ErrorContent(
                    message = state.message,
                    onRetry = { viewModel.retryAfterError() }
                )
            }

            is ManagementState.Error -> {
                // A failed load retries by fetching the factor list again.
                ErrorContent(
                    message = state.message,
                    onRetry = { viewModel.loadFactors() }
                )
            }

            is ManagementState.ReauthenticationRequired -> {
                // The message comes from the state; the button only invokes onReauthClick, which
                // defaults to doing nothing when the caller passes none.
                ReauthenticationContent(
                    message = state.message,
                    onReauth = onReauthClick
                )
            }
        }
    }

        // Delete confirmation dialog
        factorToDelete?.let { factor ->
            val factorName = factor.displayName ?: LabelFormatter.format(stringProvider, MessageKey.MFA_AUTHENTICATOR_APP_DEFAULT)
            // Tapping outside the dialog or pressing back clears the selection the same way Cancel
            // does, so the factor is kept.
            AlertDialog(
                onDismissRequest = { factorToDelete = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.unenrollFactor(factor.uid)
                            factorToDelete = null
                        }
                    ) {
                        // Confirming calls unenrollFactor with the uid of the factor captured when
                        // the dialog opened, then clears the selection so the dialog closes at
                        // once. It does not wait for the delete to finish.
                        Text(
                            text = LabelFormatter.format(stringProvider, MessageKey.MFA_REMOVE),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { factorToDelete = null }) {
                        // Cancel only clears the selection; the view model is not called.
                        Text(LabelFormatter.format(stringProvider, MessageKey.CANCEL))
                    }
                },
                title = {
                    Text(LabelFormatter.format(stringProvider, MessageKey.MFA_REMOVE_AUTH_METHOD_TITLE))
                },
                text = {
                    Text(stringProvider.resolve(
                        MessageKey.MFA_REMOVE_AUTH_METHOD_MESSAGE,
                        listOf(factorName)
                    ))
                }
            )
        }
    }
}

/**
 * Content shown while loading factors
 */
@Composable
private fun LoadingContent() {
    // Centred on both axes within the whole available area.
    val stringProvider = Strings.stringProvider.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = LabelFormatter.format(stringProvider, MessageKey.MFA_LOADING_AUTH_METHODS))
    }
}

/**
 * Content shown when reauthentication is required
 */
@Composable
private fun ReauthenticationContent(
    message: String,
    onReauth: () -> Unit
) {
    // Shows the state's message in the error colour above a single re-authenticate button.
    val stringProvider = Strings.stringProvider.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(16.dp)
        )
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onReauth) {
            Text(text = LabelFormatter.format(stringProvider, MessageKey.MFA_REAUTHENTICATE))
        }
    }
}

/**
 * Content shown in error state
 */
@Composable
private fun ErrorContent(
    message: String,
    onRetry: () -> Unit
) {
    // Same layout as the re-authentication view, but with an outlined retry button whose action
    // depends on which error state chose it.
    val stringProvider = Strings.stringProvider.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(16.dp)
        )
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedButton(onClick = onRetry) {
            Text(text = LabelFormatter.format(stringProvider, MessageKey.MFA_TRY_AGAIN))
        }
    }
}

/**
 * List of enrolled 2FA factors
 */
@Composable
private fun EnrolledFactorsList(
    factors: List<MfaEnrolledFactor>,
    onAddFactor: () -> Unit,
    onDeleteFactor: (MfaEnrolledFactor) -> Unit,
    isDeleting: Boolean = false
) {
    // isDeleting switches the list between normal mode and deleting mode.
    val stringProvider = Strings.stringProvider.current
    Column(modifier = Modifier.fillMaxSize()) {
        // Only a truly empty, idle list shows the empty state. With isDeleting set, an empty list
        // still takes the list branch so the spinner appears.
        if (factors.isEmpty() && !isDeleting) {
            EmptyState(onAddFactor = onAddFactor)
        } else {
            // weight(1f) makes the list take all height left in the Column, which keeps the add
            // button or spinner pinned below it.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Each card's delete action passes back its own factor, so the caller learns which
                // one to confirm.
                items(factors) { factor ->
                    EnrolledFactorCard(
                        factor = factor,
                        onDelete = { onDeleteFactor(factor) },
                        enabled = !isDeleting
                    )
                    // The gap follows every card, the last one included.
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

            // Add button at bottom
            if (isDeleting) {
                // While deleting, this spinner replaces the add button, so a new factor can't be
                // started during a removal.
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(16.dp)
                )
            } else {
                // The spacer and button appear only in normal mode.
                Spacer(modifier = Modifier.height(16.dp))
                Button(
                    onClick = onAddFactor,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = LabelFormatter.format(stringProvider, MessageKey.MFA_ADD_AUTH_METHOD))
                }
            }
        }
    }
}

/**
 * Empty state when no factors are enrolled
 */
@Composable
private fun EmptyState(onAddFactor: () -> Unit) {
    // Shown only when there are no factors and no removal is running; its button calls the same
    // add callback as the list's button.
    val stringProvider = Strings.stringProvider.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Headline, then a muted description, then the add button, each with bottom padding to
        // space them.
        Text(
            text = LabelFormatter.format(stringProvider, MessageKey.MFA_NO_AUTH_METHODS),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Text(
            text = LabelFormatter.format(stringProvider, MessageKey.MFA_NO_AUTH_METHODS_DESCRIPTION),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 24.dp)
        )
        // Same label and action as the button under a non-empty list.
        Button(onClick = onAddFactor) {
            Text(text = LabelFormatter.format(stringProvider, MessageKey.MFA_ADD_AUTH_METHOD))
        }
    }
}

/**
 * Card showing information about an enrolled factor
 */
@Composable
private fun EnrolledFactorCard(
    factor: MfaEnrolledFactor,
    onDelete: () -> Unit,
    enabled: Boolean
) {
    // Shows the display name, type label and added date on the left and a delete icon on the
    // right.
    val stringProvider = Strings.stringProvider.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take the spare width, so the delete icon stays at
            // the right edge even for long names.
            Column(modifier = Modifier.weight(1f)) {
                // Factor display name
                Text(
                    text = factor.displayName ?: LabelFormatter.format(stringProvider, MessageKey.MFA_AUTHENTICATOR_APP_DEFAULT),
                    style = MaterialTheme.typography.titleMedium
                )
                // The type label comes from a composable helper because it reads the string
                // provider.
                Text(
                    text = getFactorTypeLabel(factor.factorType),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The formatted date is passed as the single argument of the MFA_ADDED_DATE
                // message, so wording and placement come from that message.
                Text(
                    text = stringProvider.resolve(MessageKey.MFA_ADDED_DATE, listOf(formatAddedDate(factor.enrollmentTime))),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // When enabled is false the icon ignores taps, so no new removal can start while
            // another is running.
            IconButton(
                onClick = onDelete,
                enabled = enabled
            ) {
                // Red tint with a content description so screen readers announce the remove
                // action.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = LabelFormatter.format(stringProvider, MessageKey.MFA_REMOVE_AUTH_METHOD_CONTENT_DESC),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

/**
 * Formats the enrollment time to a readable date string
 */
private fun formatAddedDate(enrollmentTime: Long): String {
    // Any exception while converting or formatting is caught, and the card shows the date text
    // produced by the catch branch.
    return try {
        // enrollmentTime is read as milliseconds since the Unix epoch.
        val instant = Instant.fromEpochMilliseconds(enrollmentTime)
        // The date is worked out in the device's time zone, so the day shown depends on that zone
        // and not only on enrollmentTime.
        val date = instant.toLocalDateTime(TimeZone.currentSystemDefault()).date

        // Format as "Mmm dd, yyyy"
        val month = date.month.name.lowercase()
            .replaceFirstChar { it.uppercase() }
            .take(3)
        // Days below ten get a leading zero; for example, 5 March 2024 becomes "Mar 05, 2024",
        // with the month name lowercased, its first letter raised, and cut to three letters.
        val day = date.dayOfMonth.toString().padStart(2, '0')
        // The year is used as is, with no padding.
        val year = date.year

        "$month $day, $year"
    } catch (e: Exception) {
        // Fallback if formatting fails
        ""
    }
}

/**
 * Gets a human-readable label for the factor type
 */
@Composable
private fun getFactorTypeLabel(factorType: FactorType): String {
    // Composable only so it can read the string provider from the composition.
    val stringProvider = Strings.stringProvider.current
    // This when is an expression with no else branch, so it must cover every FactorType; adding a
    // constant to FactorType needs a matching label here.
    return when (factorType) {
        // Each factor type maps to its own message key, so all type wording comes from the string
        // provider.
        FactorType.TOTP -> LabelFormatter.format(stringProvider, MessageKey.MFA_FACTOR_TYPE_TOTP)
        FactorType.SMS -> LabelFormatter.format(stringProvider, MessageKey.MFA_FACTOR_TYPE_SMS)
        FactorType.PHONE -> LabelFormatter.format(stringProvider, MessageKey.MFA_FACTOR_TYPE_PHONE)
        FactorType.UNKNOWN -> LabelFormatter.format(stringProvider, MessageKey.MFA_FACTOR_TYPE_UNKNOWN)
    }
}
