/*
 * Holds back work that needs an unmetered network while the tracked NetworkState is disconnected
 * or metered, reporting reason code 7.
 */
package work.constraints

import android.os.Build
import config.NetworkType
import model.PlaceholderProvider
import state.NetworkState
import storage.Key

/**
 * A [ConstraintController] for [NetworkType.UNMETERED].
 */
internal class NetworkUnmeteredController constructor(
    tracker: Key<NetworkState>
) : ConstraintController<NetworkState>(tracker) {

    override val index = 7

    override fun hasConstraint(workSpec: PlaceholderProvider): Boolean {
        val networkType: NetworkType = workSpec.constraints.requiredNetworkType
        // TEMPORARILY_UNMETERED counts only from Android R on; on older versions this controller
        // does not hold such work back.
        return networkType == NetworkType.UNMETERED || (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                networkType == NetworkType.TEMPORARILY_UNMETERED
            )
    }

    override fun isSatisfiedBy(value: NetworkState): Boolean =
        !value.isConnected || !value.isNotMetered
}
