/*
 * Defines two composable lambdas: one renders AboutScreen filled with fixed sample account,
 * version, sync, upload and storage values, and one shows the localized "about" label inside a
 * RowScope slot.
 */
package app.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvania.fieldtrials.R

private object AboutScreenComposables {
    @Suppress("unused")
    private val screenContent =
        @Composable {
            // Named and positional arguments are mixed here, so the bare false, "test-tenant" and
            // trailing {} depend on AboutScreen's parameter order.
            AboutScreen(
                false,
                userEmail = "sample.user@mail.example",
                tenantName = "Test Tenant",
                "test-tenant",
                appVersion = "1.0.0",
                buildNumber = "100",
                lastUpdated = "January 1, 2025",
                lastAttemptedSync = "January 1, 2025, 12:00",
                lastSuccessfulSync = "January 1, 2025, 11:00",
                lastAttemptedDataUpload = "January 1, 2025, 12:30",
                lastSuccessfulDataUpload = "January 1, 2025, 11:30",
                memoryStatus = "1/2 MB",
                storageStatus = "1000/4000 MB",
                onBack = {},
                {},
            )
        }

    /**
     * The RowScope parameter is ignored; it only lets this lambda fit a RowScope content slot.
     */
    val buttonContent =
        @Composable { _: RowScope ->
            Text(stringResource(R.string.about))
        }
}
