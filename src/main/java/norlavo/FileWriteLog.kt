/*
 * Lazily builds a log line with the path and byte length of whatever file the shared reference
 * holds when invoked.
 */
package norlavo

import java.io.File
import kotlin.jvm.internal.Ref

class FileWriteLog(
    private val fileRef: Ref.ObjectRef<File>,
): () -> String {
    override fun invoke(): String {
        val path = fileRef.element.path
        // Read at call time, so the size reflects the file after the write.
        val size = fileRef.element.length()

        return "Wrote to file: $path size=$size"
    }
}
