/*
 * Keeps only the latest error report, as "message_source" or "ExceptionClassName_source",
 * overwriting any earlier one.
 */
package norlavo

internal class ErrorRecorder {
    @Transient
    var lastReport: String? = null

    fun recordMessage(message: String, source: String) {
        // Any Throwable raised while building the string is swallowed, so recording does not throw
        // to callers.
        try {
            lastReport = "${message}_${source}"
        } catch (_: Throwable) {
        }
    }

    fun recordThrowable(throwable: Throwable, source: String) {
        try {
            lastReport = "${throwable::class.java.name}_${source}"
        } catch (_: Throwable) {
        }
    }
}
