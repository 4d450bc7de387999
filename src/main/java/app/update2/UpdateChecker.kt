package app.update2

import app.events.Emitter
import app.update.UpdateManager
import app.update.UpdateResult

class UpdateChecker(
    private val manager: UpdateManager,
    private val onNewVersionAvailable: Emitter
) {
    /**
     * Returns at once, and the event fires later only if the task succeeds.
     */
    fun checkForUpdates() {
        // Only success is handled, so a failed check emits nothing.
        manager.updateTask.addOnSuccessListener { result ->
            checkAvailability(result)
        }
    }

    private fun checkAvailability(result: UpdateResult) {
        // Status 2 signals that a newer version can be installed
        when (result.status) {
            // Every other status is ignored.
            2 -> onNewVersionAvailable(result.updateInfo)
            else -> {
            }
        }
    }
}
