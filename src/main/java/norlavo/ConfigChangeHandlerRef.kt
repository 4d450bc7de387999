/*
 * Adapts a_2's onConfigChangedHandler to a plain two-argument function, passing both configs
 * through in the order received.
 */
package norlavo

import com.amplitude.android.norlavo.a_2
import com.amplitude.android.norlavo.config.NorlaVoConfig

class ConfigChangeHandlerRef(
    private val receiver: a_2,
) : Function2<NorlaVoConfig, NorlaVoConfig, Unit> {
    override fun invoke(
        p1: NorlaVoConfig,
        p2: NorlaVoConfig,
    ) {
        receiver.onConfigChangedHandler(p1, p2)
    }
}
