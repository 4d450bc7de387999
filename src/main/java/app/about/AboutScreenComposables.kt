package app.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R

private object AboutScreenComposables {
    @Suppress("unused")
    private val screenContent =
        @Composable {
            // Every argument is a fixed, preformatted display string, so rendering needs no
            // account or storage data.
            AboutScreen(
                false,
                userEmail = "sample.user@mail.example",
                tenantName = "Test Tenant",
                "test-tenant",
                appVersion = "1.0.0",
                versionCode = "100",
                latestProFeature = "January 1, 2025",
                lastCloudSyncTime = "January 1, 2025, 12:00",
                lastEntryDate = "January 1, 2025, 11:00",
                lastUserActivityTime = "January 1, 2025, 12:30",
                lastAppOpenTime = "January 1, 2025, 11:30",
                localStorage = "1/2 MB",
                cloudStorage = "1000/4000 MB",
                onBack = {},
                {},
            )
        }

    /**
     * Takes a RowScope, the shape of a button's content slot, and shows only the localized about
     * label.
     */
    val buttonContent =
        @Composable { _: RowScope ->
            Text(stringResource(R.string.about))
        }
}
