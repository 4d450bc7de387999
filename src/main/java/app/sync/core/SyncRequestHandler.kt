package app.sync.core

import app.sync.contract.CallTracker
import app.sync.contract.RequestExecutor
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import okhttp3.Call

/**
 * The shared request handler: tracks in-flight calls with an
 * [InFlightCallTracker] and executes them with a [TimedCallHandler] whose
 * timeout is the remote-config value "v1_timeout_seconds".
 */
class SyncRequestHandler private constructor(
    tracker: CallTracker<Call>,
    handlerCreator: ((Call) -> Unit, (Call) -> Unit) -> RequestExecutor
) : TrackedRequestHandler(tracker, handlerCreator) {

    /**
     * TIMEOUT_SECONDS must stay above INSTANCE: building INSTANCE calls createHandler, which reads
     * it, and if it were declared later it would still be 0.
     */
    companion object {
        // Read once from Firebase Remote Config when the class is first used.
        private val TIMEOUT_SECONDS: Long =
            FirebaseRemoteConfig
                .getInstance()
                .getLong("v1_timeout_seconds")

        private val INSTANCE = SyncRequestHandler(
            InFlightCallTracker(),
            { before, after -> createHandler(before, after) }
        )

        /**
         * The shared singleton.
         */
        @JvmStatic
        fun getInstance(): SyncRequestHandler = INSTANCE

        /**
         * Builds the executor used by [INSTANCE].
         */
        private fun createHandler(
            before: (Call) -> Unit,
            after: (Call) -> Unit
        ): RequestExecutor {
            // Uses the timeout read when the class was initialized, so later remote-config fetches
            // do not change it; an unset key gives 0.
            return TimedCallHandler(TIMEOUT_SECONDS, before, after)
        }
    }
}
