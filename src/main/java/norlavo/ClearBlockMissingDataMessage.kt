/*
 * When invoked, returns a message naming the key whose stored data is missing.
 */
package norlavo

class ClearBlockMissingDataMessage(private val key: String) : Function0<String> {
    override fun invoke(): String {
        return "Clear data block - Unable to locate stored data for $key"
    }
}
