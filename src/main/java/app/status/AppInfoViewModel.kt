/*
 * Builds a display snapshot of app, account, sync and device status and publishes it as a
 * StateFlow of UiState. Each call to refresh launches a coroutine on viewModelScope that first
 * publishes a loading state, then replaces it with one UiState whose fields come from the private
 * getters. The getters read PackageManager, the Java runtime, StatFs on the app's files directory
 * and Settings. Any value that is absent or cannot be looked up shows as "?".
 */
package app.status

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.StatFs
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.media.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class AppInfoViewModel(
    private val app: Application,
    private val settings: Settings,
) : ViewModel() {
    /**
     * Every field is a string already formatted for display, and all of them are empty until the
     * first refresh finishes.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val userEmail: String = "",
        val tenantName: String = "",
        val tenantSlug: String = "",
        val appVersion: String = "",
        val buildNumber: String = "",
        val lastUpdated: String = "",
        val lastAttemptedSync: String = "",
        val lastSuccessfulSync: String = "",
        val lastAttemptedDataUpload: String = "",
        val lastSuccessfulDataUpload: String = "",
        val memoryStatus: String = "",
        val storageStatus: String = "",
    )

    private val _uiState = MutableStateFlow(UiState())

    /**
     * The flow is returned as the read-only StateFlow type, so callers can observe it but cannot
     * assign its value.
     */
    fun getUiState(): StateFlow<UiState> = _uiState

    fun refresh() {
        viewModelScope.launch {
            // The loading state clears every other field. Nothing suspends between the two
            // assignments, so a collector on the same thread may only ever see the final value.
            _uiState.value = UiState(isLoading = true)
            _uiState.value =
                UiState(
                    isLoading = false,
                    userEmail = getUserEmail(),
                    tenantName = getTenantName(),
                    tenantSlug = getTenantSlug(),
                    appVersion = getAppVersion(),
                    buildNumber = getBuildNumber(),
                    lastUpdated = getLastUpdated(),
                    lastAttemptedSync = getLastAttemptedSync(),
                    lastSuccessfulSync = getLastSuccessfulSync(),
                    lastAttemptedDataUpload = getLastAttemptedDataUpload(),
                    lastSuccessfulDataUpload = getLastSuccessfulDataUpload(),
                    memoryStatus = getMemoryStatus(),
                    storageStatus = getStorageStatus(),
                )
        }
    }

    private fun getAppVersion(): String {
        return try {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            info.versionName ?: "?"
        } catch (_: PackageManager.NameNotFoundException) {
            "?"
        }
    }

    private fun getBuildNumber(): String {
        return try {
            val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            // On API 28 and later, longVersionCode also carries versionCodeMajor in its upper 32
            // bits. Older releases expose only the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
        } catch (_: PackageManager.NameNotFoundException) {
            "?"
        }
    }

    private fun getLastUpdated(): String {
        return try {
            val updateTime = app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime
            // lastUpdateTime is in epoch milliseconds. The pattern gives the full month name, a
            // two-digit day and a four-digit year in the default locale.
            SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(Date(updateTime))
        } catch (e: PackageManager.NameNotFoundException) {
            "?"
        }
    }

    private fun getMemoryStatus(): String {
        val runtime = Runtime.getRuntime()
        val inMb = 1024L * 1024
        val total = runtime.totalMemory() / inMb
        // Division binds tighter than subtraction, so free memory is truncated to whole MB before
        // it is subtracted. For example, a total of 256 MB with 100.7 MB free gives 256 - 100 =
        // 156. These figures describe the currently allocated heap, not maxMemory.
        val used = total - runtime.freeMemory() / inMb

        return "$used/$total MB"
    }

    private fun getStorageStatus(): String {
        val stats = StatFs(app.filesDir.path)
        val total = stats.totalBytes
        // availableBytes excludes blocks reserved from apps, so those reserved blocks count as
        // used here.
        val used = total - stats.availableBytes
        val inMeg = 1024L * 1024
        // Both values are truncated to whole MB. For example, 68,719,476,736 total bytes shows as
        // 65536 MB.
        return "${used / inMeg} MB / ${total / inMeg} MB"
    }

    private fun getUserEmail(): String {
        // Returns "?" when no last user is stored.
        return settings.lastUser?.email ?: "?"
    }

    private fun getTenantName(): String {
        return settings.lastTenant?.name ?: "?"
    }

    private fun getTenantSlug(): String {
        return settings.lastTenantSlug ?: "?"
    }

    private fun getLastAttemptedSync(): String {
        return settings.syncLastAttempt?.let {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between calls or threads. HH gives 24-hour time.
            SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.getDefault()).format(it)
        } ?: "?"
    }

    private fun getLastSuccessfulSync(): String {
        return settings.syncLastSuccessful?.let {
            SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.getDefault()).format(it)
        } ?: "?"
    }

    private fun getLastSuccessfulDataUpload(): String {
        // This reads the upload-only success timestamp, which is kept apart from the full-sync
        // timestamps above.
        return settings.syncLastUploadOnlySuccessful?.let {
            SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.getDefault()).format(it)
        } ?: "?"
    }

    private fun getLastAttemptedDataUpload(): String {
        return settings.syncLastUploadOnlyAttempt?.let {
            SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", Locale.getDefault()).format(it)
        } ?: "?"
    }
}
