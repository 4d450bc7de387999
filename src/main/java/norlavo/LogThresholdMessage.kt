/*
 * Lazily formats a log message saying the configured log count threshold was reached and the log
 * is skipped.
 */
package norlavo

import com.amplitude.android.norlavo.NorlaVoEventHandler

internal class LogThresholdMessage(
    val options: NorlaVoEventHandler
) : () -> String {
    override fun invoke(): String {
        return "Log count threshold (${options.recordLogOptions.logCountThreshold}) reached, skipping log"
    }
}
