/*
 * Builds, when invoked, a message that the scope's current sessionId is opted out of recording.
 */
package norlavo

import com.amplitude.android.norlavo.a_2

class SessionOptOutMessage(private val scope: a_2) : Function0<String> {
    override fun invoke(): String = "Opting session(${scope.sessionId}) out of recording due to captureEnabled config."
}
