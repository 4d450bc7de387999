/*
 * Lazy log message supplier that formats an event size when invoked.
 */
package norlavo

class AddingEventLog(private val size: Long) : () -> String {
    override fun invoke(): String = "Adding event: size=$size"
}
