/*
 * Fetches the minimum required app version from the server on a background dispatcher, stores it
 * through Dao.appState, then notifies the listener on the main thread. setListener also notifies
 * at once, so a new listener can react to the already stored value without waiting for a fetch.
 * Request failures are only logged; the stored version and the listener are left untouched.
 */
package com.belvania.fieldtrials.sync

import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.utils.Dao
import com.belvania.fieldtrials.utils.LogUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

class SyncMinRequiredAppVersion(
    private val api: AppServerInterface,
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    interface Listener {
        fun onMinRequiredAppVersionChanged()
    }

    fun setListener(listener: Listener?) {
        // Held weakly, so registering a listener does not keep that object alive; if it has been
        // collected, notifyListener does nothing.
        this.listener = if (listener != null) WeakReference(listener) else null
        notifyListener()
    }

    fun trigger() {
        LogUtils.i(TAG, "requesting min. required version")
        scope.launch {
            runCatching {
                val response = api.minRequiredAppVersion().await()
                LogUtils.i(TAG, "request succeeded, min version is ${response.version}")
                Dao.appState.setMinRequiredVersion(response.version)
                withContext(Dispatchers.Main) {
                    notifyListener()
                }
            }.onFailure {
                LogUtils.i(TAG, "request failed $it")
            }
        }
    }

    private fun notifyListener() {
        listener?.get()?.onMinRequiredAppVersionChanged()
    }

    private var listener: WeakReference<Listener>? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later trigger calls can
     * still run.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    companion object {
        private const val TAG = "SyncMinRequiredAppVersion"
    }
}
