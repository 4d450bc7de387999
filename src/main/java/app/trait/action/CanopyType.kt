/*
 * Pairs two canopy kinds with string codes; fromValue returns the exact match, or null if none
 * matches.
 */
package app.trait.action

enum class CanopyType(val value: String) {
    LOCAL_CANOPY("local_canopy"),
    AI_CANOPY("ai_canopy");

    companion object {
        fun fromValue(value: String): CanopyType? {
            return entries.find { it.value == value }
        }
    }
}
