/*
 * Function object that passes both configs, in the order it receives them, to the handler's
 * onConfigChangedHandler.
 */
package norlavo

import com.amplitude.android.norlavo.NorlaVoEventHandler
import com.amplitude.android.norlavo.config.NorlaVoConfig

class ConfigChangeHandler(private val handler: NorlaVoEventHandler) : (NorlaVoConfig, NorlaVoConfig) -> Unit {
    override fun invoke(
        p1: NorlaVoConfig,
        p2: NorlaVoConfig,
    ) {
        handler.onConfigChangedHandler(p1, p2)
    }
}
