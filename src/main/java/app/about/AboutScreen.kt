/*
 * Renders an about screen from display strings the caller has already prepared, and shows only a
 * spinner while isLoading is true. System back and the app bar arrow each log a tap event with its
 * own label and then call onBack, so the caller owns navigation. onViewResumed fires on every
 * ON_RESUME, which lets the caller refresh the sync, memory and storage values. There are two
 * outbound actions: opening the privacy policy address and composing a support email that repeats
 * every status parameter. Each logs its tap before it acts.
 */
package app.about

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.belvania.fieldtrials.R
import analytics.AnalyticEvent
import analytics.ScreenName
import fieldtrials.ui.components.LoadingIndicator
import fieldtrials.ui.components.LocalAnalyticsEventSink
import fieldtrials.ui.components.EvriVelAppBar
import java.util.Locale

/**
 * Every value arrives as a finished string, and the screen does no formatting or checking. An
 * empty string shows as a blank line and appears empty in the support email body. The screen keeps
 * no state of its own apart from its scroll position.
 */
@Composable
fun AboutScreen(
    isLoading: Boolean,
    userEmail: String,
    tenantName: String,
    tenantSlug: String,
    appVersion: String,
    buildNumber: String,
    lastUpdated: String,
    lastAttemptedSync: String,
    lastSuccessfulSync: String,
    lastAttemptedDataUpload: String,
    lastSuccessfulDataUpload: String,
    memoryStatus: String,
    storageStatus: String,
    onBack: () -> Unit,
    onViewResumed: () -> Unit,
) {
    // These composition locals are read once per composition and captured by the click and back
    // lambdas below. The analytics sink has to be provided by an ancestor.
    val analytics = LocalAnalyticsEventSink.current
    val uriHandler = LocalUriHandler.current
    // The context serves two roles: it resolves the localized default support message, and it
    // starts the email intent.
    val context = LocalContext.current

    // Held in one lambda so BackHandler gets the logging and the onBack call together. The
    // "system_back_navigation" label keeps it apart from the app bar's "app_bar_back_navigation"
    // in analytics.
    val systemBackNavigation = {
        analytics.trackEvent(
            AnalyticEvent.TapEvent(
                ScreenName.ABOUT_SCREEN,
                "system_back_navigation",
            ),
        )
        onBack()
    }

    // While this composable is in composition, system back is routed here instead of the default
    // dispatch. Without it, system back would skip the tap event and might never reach the
    // caller's onBack.
    BackHandler(onBack = systemBackNavigation)

    // This block runs each time the lifecycle owner delivers ON_RESUME. That includes returning
    // from the browser or mail app that this screen opens, so the caller can reload the values
    // shown below.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        onViewResumed()
    }

    // The top bar's back arrow mirrors system back: it logs "app_bar_back_navigation" first and
    // then calls the same onBack.
    Scaffold(
        topBar = {
            EvriVelAppBar(
                title = stringResource(R.string.about_settings_title),
                onNavigateBack = {
                    analytics.trackEvent(
                        AnalyticEvent.TapEvent(
                            ScreenName.ABOUT_SCREEN,
                            "app_bar_back_navigation",
                        ),
                    )
                    onBack()
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
        ) {
            // While loading, the content column is not composed at all, so old values never show
            // behind the spinner. Its remembered scroll position is dropped and starts at the top
            // again once loading ends.
            if (isLoading) {
                LoadingIndicator()
            } else {
                // The Scaffold padding comes first so the content clears the top bar, then a 24dp
                // horizontal inset is added. The scroll sits inside both paddings, and spacedBy
                // puts 24dp between the logo and each section and divider.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = 24.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Logo
                    Box(
                        modifier = Modifier.size(96.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The app name doubles as the content description, so screen readers
                        // announce the logo as the app name.
                        Image(
                            painter = painterResource(id = R.drawable.quick_trials_logo),
                            contentDescription = stringResource(R.string.app_name),
                            modifier = Modifier.size(100.dp),
                        )
                    }

                    // User and Tenant Information
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // User Email
                        Text(
                            text = stringResource(R.string.user_label),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // The email is shown bold, the same as the organization value below, to
                        // set both apart from their labels.
                        Text(
                            text = userEmail,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                        )
                        // spacedBy(8.dp) adds a gap on each side of this spacer as well. The email
                        // line and the organization label therefore end up 8 + 8 + 8 = 24dp apart.
                        Spacer(modifier = Modifier.size(8.dp))
                        // Tenant Information
                        Text(
                            text = stringResource(R.string.organization_label),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Name and slug are joined as "name (slug)". For example, "North Farm" and
                        // "north-farm" give "North Farm (north-farm)", and an empty slug leaves
                        // "North Farm ()".
                        Text(
                            text = "$tenantName ($tenantSlug)",
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                        )
                    }
                    HorizontalDivider()

                    // App Version Information
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // This section uses labelLarge labels. Only the version value is bold; the
                        // build number and last updated values use regular bodyLarge.
                        Text(
                            text = stringResource(R.string.version_label),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            text = appVersion,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                        )
                        Text(
                            text = stringResource(R.string.build_label),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            text = buildNumber,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            text = stringResource(R.string.last_updated_label),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            text = lastUpdated,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    HorizontalDivider()

                    // Last Synchronization Information
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The sync and upload rows use the smaller labelMedium/bodyMedium styles.
                        // Attempted and successful times are shown exactly as passed in, with no
                        // comparison between them.
                        Text(
                            text = stringResource(R.string.last_attempted_sync_label),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = lastAttemptedSync,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = stringResource(R.string.last_successful_sync_label),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = lastSuccessfulSync,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = stringResource(R.string.last_attempted_data_upload_label),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = lastAttemptedDataUpload,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = stringResource(R.string.last_successful_data_upload_label),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = lastSuccessfulDataUpload,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    HorizontalDivider()

                    // Memory and Storage Status
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Memory and storage status are free-form strings from the caller, shown
                        // as they arrive.
                        Text(
                            text = stringResource(R.string.memory_status_label),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = memoryStatus,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = stringResource(R.string.storage_status_label),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = storageStatus,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    HorizontalDivider()

                    // Privacy Policy Link
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.description_label),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Only the first character is title-cased, using the device's default
                        // locale. For example, "field trials companion" becomes "Field trials
                        // companion". An empty string stays empty, and the rest of the text is
                        // left as it is.
                        Text(
                            text = stringResource(R.string.app_description)
                                .replaceFirstChar { it.titlecase(Locale.getDefault()) },
                            modifier = Modifier.clickable {
                                // The tap is logged before the URI is handed off, so the event is
                                // recorded whatever the URI handler does next.
                                analytics.trackEvent(
                                    AnalyticEvent.TapEvent(
                                        ScreenName.ABOUT_SCREEN,
                                        "privacy_policy_clicked",
                                    ),
                                )
                                // The fixed address is passed to LocalUriHandler, which leaves it
                                // to the platform to pick an app that opens it.
                                uriHandler.openUri("https://www.app-site.example/privacy-policy/")
                            },
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    HorizontalDivider()

                    // Contact Support
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Tapping logs "contact_support_clicked" first, then builds a send intent
                        // whose body carries the same values the screen displays.
                        Button(
                            onClick = {
                                analytics.trackEvent(
                                    AnalyticEvent.TapEvent(
                                        ScreenName.ABOUT_SCREEN,
                                        "contact_support_clicked",
                                    ),
                                )
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    // This MIME type decides which installed apps can accept the
                                    // send. No chooser wraps the intent, so the system resolves it
                                    // directly.
                                    type = "vnd.android.cursor.item/email"
                                    // EXTRA_EMAIL is read as a String array of recipients, so a
                                    // single address still has to go inside arrayOf.
                                    putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
                                    putExtra(Intent.EXTRA_SUBJECT, "Support request")
                                    // The body has three parts: the localized default message, a
                                    // blank space between two "---" lines for the user to write
                                    // in, and the client information block. trimIndent runs on the
                                    // string after the values are filled in. If any value contains
                                    // a line break, its next line starts at column zero, the
                                    // common indent drops to zero, and the body keeps all its
                                    // leading spaces.
                                    putExtra(
                                        Intent.EXTRA_TEXT,
                                        """
                                        ${context.getString(R.string.default_support_message)}
                                        ---


                                        ---
                                        Client information:
                                        User Email: $userEmail
                                        Tenant: $tenantName ($tenantSlug)
                                        App Version: $appVersion
                                        Build Number: $buildNumber
                                        Last Updated: $lastUpdated
                                        Last Attempted Sync: $lastAttemptedSync
                                        Last Successful Sync: $lastSuccessfulSync
                                        Last Attempted Data Upload: $lastAttemptedDataUpload
                                        Last Successful Data Upload: $lastSuccessfulDataUpload
                                        Memory Status: $memoryStatus
                                        Storage Status: $storageStatus
                                        """.trimIndent(),
                                    )
                                }
                                try {
                                    // When no app accepts the intent, the catch below takes the
                                    // ActivityNotFoundException and the screen stays as it is,
                                    // with no message shown.
                                    context.startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    // No installed app handles this intent; the tap is already logged.
                                }
                            },
                        ) { Text(stringResource(R.string.contact_support)) }
                    }
                }
            }
        }
    }
}
