/*
 * Holds a companion normalize helper that returns its address unchanged.
 */
package api

abstract class AddressUtils {

    companion object AddressHelper {

        fun normalize(address: String): String {
            return address
        }
    }
}
