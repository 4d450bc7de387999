/*
 * Watches for unmetered networks by registering an UnmeteredNetworkListener with the system
 * ConnectivityManager for NET_CAPABILITY_NOT_METERED. The listener instance is kept in
 * networkCallback so that stop can unregister that same object. start logs any registration
 * failure as a warning instead of throwing it.
 */
package norlavo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class ConnectivityController(
    val context: Context,
    val logger: DelegatingLogger,
) {
    var listener: NetworkCallbackHolder? = null
    var networkCallback: UnmeteredNetworkListener? = null

    fun registerCallback() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        networkCallback = UnmeteredNetworkListener(this)
        manager.registerNetworkCallback(builder.build(), networkCallback!!)
    }

    fun start() {
        try {
            registerCallback()
        } catch (t: Throwable) {
            logger.warn("Error starting network listener: ${t.message}")
        }
    }

    /**
     * IllegalArgumentException and IllegalStateException from unregistering are swallowed
     * silently; any other throwable is logged as a warning.
     */
    fun stop() {
        try {
            val manager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback?.let {
                manager.unregisterNetworkCallback(it)
            }
        } catch (t: IllegalArgumentException) {
            // Ignored
        } catch (t: IllegalStateException) {
            // Ignored
        } catch (t: Throwable) {
            logger.warn("Error stopping network listener: ${t.message}")
        }
    }
}
