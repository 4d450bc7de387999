/*
 * Switches bandwidth throttling with network availability. When a network becomes available, the
 * listener disables the throttler and then calls flush on the controller. When the network is
 * lost, it enables the throttler again. Both callbacks do nothing while the owner has no listener.
 * The controller is reached through the listener, not directly through the owner.
 */
package norlavo

import android.net.ConnectivityManager
import android.net.Network

internal class UnmeteredNetworkListener(
    val owner: ConnectivityController
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        owner.listener?.let { listener ->
            listener.connectivityController.logger
                ?.debug("UnmeteredNetworkListener, onNetworkAvailable, disabling bandwidth throttler.")
            listener.connectivityController.bandwidthThrottler.isEnabled = false
            listener.connectivityController.flush()
        }
    }

    override fun onLost(network: Network) {
        owner.listener?.let { listener ->
            listener.connectivityController.logger
                ?.debug("UnmeteredNetworkListener, onNetworkUnavailable, enabling bandwidth throttler.")
            listener.connectivityController.bandwidthThrottler.isEnabled = true
        }
    }
}
