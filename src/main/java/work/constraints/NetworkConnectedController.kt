/*
 * Holds back work whose required network type is CONNECTED until the tracked NetworkState is
 * connected, reporting reason code 7.
 */
package work.constraints

import android.os.Build
import config.NetworkType
import model.PlaceholderProvider
import state.NetworkState
import storage.Key

/**
 * A [ConstraintController] for [NetworkType.CONNECTED] constraint.
 */
internal class NetworkConnectedController constructor(
    tracker: Key<NetworkState>
) : ConstraintController<NetworkState>(tracker) {

    override val index = 7

    override fun hasConstraint(workSpec: PlaceholderProvider): Boolean =
        workSpec.constraints.requiredNetworkType == NetworkType.CONNECTED

    override fun isSatisfiedBy(value: NetworkState): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, the network must also be validated, so a connected but
            // unvalidated state still counts as unmet.
            !value.isConnected || !value.isValidated
        } else {
            !value.isConnected
        }
}
