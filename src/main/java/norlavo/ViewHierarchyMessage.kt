package norlavo

/**
 * Message supplier; the hierarchy is printed on a new line after the heading.
 */
internal class ViewHierarchyMessage(
    val hierarchy: String
): () -> String {
    override fun invoke(): String {
        return "RRMobileViewNode Hierarchy:\n$hierarchy"
    }
}
