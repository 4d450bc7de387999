/*
 * Lazily formats a file-write log line with the path, the current file URI (printed as null when
 * absent) and the number of events.
 */
package norlavo

@SuppressWarnings("NoStringTemplate")
internal class FileWriteLogMessage(
    private val filePath: String,
    private val currentFileUri: String?,
    private val events: List<Event>,
) : () -> String {
    override fun invoke(): String {
        return "Writing data to file: $filePath, currentFileUri=$currentFileUri, " +
            "dataSize=${events.size}"
    }
}
