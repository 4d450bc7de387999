package app.plot.filter

/**
 * Grid view type with an explicit Int wire value.
 */
enum class ViewType(
    val value: Int,
) {
    /**
     * These Ints are what ViewTypeSerializer writes; changing one alters or breaks decoding of
     * earlier values.
     */
    GRID(0),
    LINEAR(1),
    ;

    companion object {
        /**
         * Looks up the entry with the given [value]; throws
         * [IllegalArgumentException] on unknown inputs.
         */
        fun fromValue(value: Int): ViewType = entries.firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("unknown view type value: $value")
    }
}
