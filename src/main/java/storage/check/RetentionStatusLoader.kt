/*
 * Turns the minimum-version check for the last used tenant slug into a RetentionStatus. It
 * publishes the result through a StateFlow that starts as null. refresh reports the build first
 * and then reads the update status.
 */
package storage.check

import app.media.Settings
import app.update.MinVersionChecker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RetentionStatusLoader(
    private val repository: MinVersionChecker,
    private val settings: Settings
) {
    private val _status = MutableStateFlow<RetentionStatus?>(null)
    val status: StateFlow<RetentionStatus?> = _status

    suspend fun refresh(sessionId: String?) {
        // Without a stored slug nothing is fetched and the previous status stays.
        val slug = settings.lastTenantSlug ?: return
        val currentBuild = 402
        repository.updateMinVersion(slug, sessionId, currentBuild)
        val result = repository.checkUpdateStatus(slug, currentBuild)
        // Hours become days by division: 72 hours gives 3 days. A required update gives
        // unavailable with 0 days, and no update resets the status to null.
        when (result) {
            MinVersionChecker.UpdateStatus.NoUpdate -> _status.value = null
            is MinVersionChecker.UpdateStatus.UpdateAvailable -> _status.value =
                RetentionStatus(isAvailable = true, daysRemaining = result.hoursRemaining / 24)

            MinVersionChecker.UpdateStatus.UpdateRequired -> _status.value =
                RetentionStatus(isAvailable = false, daysRemaining = 0)
        }
    }
}
