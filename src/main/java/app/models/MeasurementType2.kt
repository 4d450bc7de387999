/*
 * Lists the measurement types, each paired with its string value.
 */
package app.models

enum class MeasurementType2(
    val value: String
) {
    BARCODE("barcode"),
    CHOICE("choice"),
    DATE("date"),
    DECIMAL("decimal"),
    DERIVED("derived"),
    ENTITY("entity"),
    FILE("file"),
    GEO("geo"),
    INTEGER("integer"),
    LOCATION("location"),
    MULTI_PICTURES("multi_pictures"),
    PICTURE("picture"),
    SIGNATURE("signature"),
    /**
     * The names differ from the stored values here: TEXT holds "string" and LONG_TEXT holds
     * "string_long".
     */
    TEXT("string"),
    LONG_TEXT("string_long"),
    VIDEO("video");

    companion object {
        /**
         * Finds the exact, case-sensitive match, so an unknown value returns null.
         */
        fun fromValue(value: String): MeasurementType2? {
            return entries.find { it.value == value }
        }
    }
}
