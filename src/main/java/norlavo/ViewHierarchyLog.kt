/*
 * Lazily formats a hierarchy dump as a log message under a "View Hierarchy:" first line.
 */
package norlavo

internal class ViewHierarchyLog(
    private val hierarchy: String
) : () -> String {
    override fun invoke(): String = "View Hierarchy:\n$hierarchy"
}
