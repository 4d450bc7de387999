/*
 * Builds, when invoked, a log message that includes the upload error's string form.
 */
package norlavo

class UploadErrorMessage(private val error: Throwable) : Function0<String> {
    override fun invoke(): String = "Error uploading events to server: $error"
}
