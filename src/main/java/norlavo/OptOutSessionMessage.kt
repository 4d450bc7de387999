/*
 * Lazily formats a message saying the session, shown by its id, is opted out of recording.
 */
package norlavo

import com.amplitude.android.norlavo.a_2

@SuppressWarnings("NoStringTemplate")
internal class OptOutSessionMessage(private val session: a_2) : () -> String {
    override fun invoke(): String {
        return "Opting session(${session.sessionId}) out of recording due to optOut config."
    }
}
