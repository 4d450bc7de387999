/*
 * Asks Play's AppUpdateManager for update info asynchronously and passes the available version
 * code to the callback. A failed lookup, or any other availability status, triggers nothing.
 */
package app.update2

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager

class UpdateChecker(
    private val manager: AppUpdateManager,
    private val onNewVersionAvailable: (Int) -> Void?
) {
    /**
     * Returns immediately; the callback runs later from the task's success listener.
     */
    fun checkForUpdates() {
        manager.appUpdateInfo.addOnSuccessListener { result ->
            checkAvailability(result)
        }
    }

    private fun checkAvailability(result: AppUpdateInfo) {
        // Status 2 signals that a newer version can be installed
        when (result.updateAvailability()) {
            2 -> onNewVersionAvailable(result.availableVersionCode())
            else -> {
            }
        }
    }
}
