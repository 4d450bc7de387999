/*
 * Builds a log line reporting software rendering that names the bitmap held by the given entry.
 */
package norlavo

internal class SoftwareRenderingMessage(
    private val bitmap: CompositionEntry,
) : () -> String {
    override fun invoke(): String {
        return "Using software rendering for bitmap: ${bitmap.bitmap}"
    }
}
