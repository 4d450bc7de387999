/*
 * Lazily builds a log line naming the session that is being opted out of recording because of the
 * sample rate.
 */
package norlavo

import com.amplitude.android.norlavo.a_2

internal class SampleRateOptOutLog(
    private val session: a_2
) : () -> String {
    override fun invoke(): String = "Opting session ${session.sessionId} out of recording due to sample rate."
}
