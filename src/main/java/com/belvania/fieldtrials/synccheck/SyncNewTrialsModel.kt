/*
 * Supplies a lazily built SyncCheckModel whose delegate asks the server, through the injected
 * AppServerInterface, whether trials have changed, and passes the answer to a consumer supplied by
 * the caller. The request runs on a shared IO scope backed by a SupervisorJob, so one failed check
 * does not cancel later ones. The result is delivered on the main dispatcher, and failures are
 * only logged.
 */
package com.belvania.fieldtrials.synccheck

import androidx.core.util.Consumer

import com.elberix.evrivel.quicktrialscore.networking.utils.BaseRequestProvider
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.network.models.syncNewTrials.getHasChangedTrialsRequest
import com.belvania.fieldtrials.utils.LogUtils

import kotlin.Lazy
import metrics.Analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx3.await

import org.koin.java.KoinJavaComponent

object SyncNewTrialsModel {

    private val syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Created on first access, so Delegate is constructed only when a caller first reads instance.
     */
    val instance by lazy { SyncCheckModel(Delegate()) }

    private class Delegate : SyncCheckModel.SyncCheckModelDelegate {
        private val api: Lazy<AppServerInterface> = KoinJavaComponent.inject(AppServerInterface::class.java)
        private val baseRequestProvider: Lazy<BaseRequestProvider> = KoinJavaComponent.inject(BaseRequestProvider::class.java)
        private val selectiveSyncEnabledStore: Lazy<Analytics> = KoinJavaComponent.inject(Analytics::class.java)

        override fun getSettingsKeys(): String {
            return "can_sync_new_trials"
        }

        override fun check(setWarn: Consumer<Boolean>) {
            // When get() on the injected Analytics returns true, the check is skipped and setWarn
            // is never called.
            if (selectiveSyncEnabledStore.value.get()) {
                return
            }

            val request = getHasChangedTrialsRequest(baseRequestProvider.value.getRequest())
            syncScope.launch {
                try {
                    val result = api.value.hasChangedTrials(request).await()
                    // The await above runs on IO, so setWarn is invoked only after switching to
                    // the main dispatcher.
                    withContext(Dispatchers.Main) {
                        setWarn.accept(result.hasChanged)
                    }
                } catch (e: Throwable) {
                    LogUtils.e("hasChangedTrials", "request failed", e)
                }
            }
        }

    }
}
