/*
 * Lazily builds the log text naming the full current file and its replacement.
 */
package norlavo

internal class FileRotationMessage(
    private val currentFile: String?,
    private val newFile: String,
) : () -> String {
    override fun invoke(): String =
        "New Current file $currentFile is full, switching to new file $newFile"
}
