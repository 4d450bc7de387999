/*
 * When invoked, returns a message containing the text of the remote-config parse error.
 */
package norlavo

class RemoteConfigParseErrorMessage(private val error: r8.m_2) : Function0<String> {
    override fun invoke(): String {
        return "Error parsing remote config from storage: ${error.message}"
    }
}
