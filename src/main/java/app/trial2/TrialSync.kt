/*
 * Provides a lazily created TrialExpiryTimer whose flag reports whether the server considers any
 * locally stored trials changed. When asked for the flag, the flag source stops at once if
 * flagProvider.get() is true. Otherwise it reads the device info and, on an IO coroutine, maps
 * every stored experiment to a request item. It then sends one has-changed request, awaits the Rx
 * reply and hands hasChanged to the consumer on the main thread. Any failure along that path is
 * logged, and the consumer is not called.
 */
package app.trial2

import metrics.Analytics
import app.auth.DeviceAppInfo
import app.inappmessaging.storage.ExperimentDao
import app.models.SyncBackTokenModel
import androidx.core.util.Consumer
import api.ApiClient
import app.messages.android.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext
import com.elberix.evrivel.quicktrialscore.networking.models.response.HasChangedTrialsResponse
import networking.request.HasChangedTrialsRequest
import networking.request.TrialRequestMapper
import org.koin.java.KoinJavaComponent.inject

object TrialSync {
    /**
     * One scope is shared by all fetches, and the SupervisorJob keeps one failed request from
     * cancelling the rest.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private class TrialSyncFlag: TrialExpiryTimer.FlagSource {
        private val localStore: ExperimentDao by inject(ExperimentDao::class.java)
        private val remoteRepository: ApiClient by inject(ApiClient::class.java)
        private val configProvider: DeviceAppInfo by inject(DeviceAppInfo::class.java)
        private val flagProvider: Analytics by inject(Analytics::class.java)

        override fun getKey(): String {
            return "can_sync_new_trials"
        }

        override fun fetchFlag(setWarn: Consumer<Any?>) {
            // When this returns early, setWarn is never called, so the flag keeps whatever value
            // it already had.
            if (flagProvider.get()) return

            // This is read on the calling thread before launch, so device and app version are
            // taken at call time.
            val baseRequest = configProvider.getInfo()
            scope.launch {
                try {
                    val trials = localStore.listExperiments().map {
                        // If any stored item is not a SyncBackTokenModel, the cast throws and the
                        // catch below skips the whole request.
                        TrialRequestMapper.toRequestItem(it as SyncBackTokenModel)
                    }
                    val request = HasChangedTrialsRequest(
                            device = baseRequest.device,
                            appVersion = baseRequest.appVersion,
                            tokens = trials
                    )
                    // await suspends until the Rx source emits and rethrows its error into the
                    // catch.
                    val response = remoteRepository.hasChangedTrials(request).await()
                    // Switching to Main delivers the result to the consumer on the main thread.
                    withContext(Dispatchers.Main) {
                        setWarn.accept((response as HasChangedTrialsResponse).hasChanged)
                    }
                } catch (error: Throwable) {
                    Logger.error("hasChangedTrials", "request failed", error)
                }
            }
        }
    }

    /**
     * The timer is built on first access, so the injected dependencies are not resolved before
     * then.
     */
    val manager by lazy {
        TrialExpiryTimer(
            TrialSyncFlag()
        )
    }
}
