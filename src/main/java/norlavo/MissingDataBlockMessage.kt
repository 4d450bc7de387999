/*
 * Builds, when invoked, the log text saying no stored data exists for dataKey.
 */
package norlavo

class MissingDataBlockMessage(private val dataKey: String) : Function0<String> {
    override fun invoke(): String = "Read data block - Unable to locate stored data for $dataKey"
}
