/*
 * Adapts a string-payload callback onto FlutterViewSession.handleEmbeddedViewEvent.
 */
package norlavo

internal class EmbeddedViewEventFunction(private val viewSession: FlutterViewSession) : (String) -> Unit {
    override fun invoke(payload: String) =
        viewSession.handleEmbeddedViewEvent(payload)
}
