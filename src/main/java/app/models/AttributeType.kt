/*
 * Attribute value types, each tied to an external text label.
 */
package app.models

enum class AttributeType(val label: String) {
    STRING("string"),
    INTEGER("integer"),
    DECIMAL("decimal"),
    DATE("date"),
    TIMESTAMP("timestamp"),
    LOCATION("gps"),
    CHOICE("attr_choice_list"),
    ;

    companion object {
        /**
         * Case-sensitive exact match: "gps" gives LOCATION, "GPS" gives null.
         */
        fun fromLabel(value: String): AttributeType? =
            AttributeType.entries.find { it.label == value }
    }
}
