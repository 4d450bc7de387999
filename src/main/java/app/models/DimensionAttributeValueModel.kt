package app.models

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Each variant keeps its typed value private, so other code can read it only as text through
 * valueText.
 */
sealed class DimensionAttributeValueModel {
    abstract val type: AttributeType
    abstract val attributeMetaId: Int
    abstract val valueText: String

    /**
     * Data class equality covers attributeMetaId and value. type is declared in the body, so it is
     * left out, but it is fixed per class anyway.
     */
    data class DimensionAttributeStringValueModel(
        override val attributeMetaId: Int,
        private val value: String,
    ) : DimensionAttributeValueModel() {
        override val type: AttributeType = AttributeType.STRING
        override val valueText: String
            get() = value
    }

    data class DimensionAttributeIntegerValueModel(
        override val attributeMetaId: Int,
        private val value: Int,
    ) : DimensionAttributeValueModel() {
        override val type: AttributeType = AttributeType.INTEGER
        override val valueText: String
            get() = value.toString()
    }

    data class DimensionAttributeDecimalValueModel(
        override val attributeMetaId: Int,
        private val value: Double,
    ) : DimensionAttributeValueModel() {
        override val type: AttributeType = AttributeType.DECIMAL
        /**
         * Double.toString output: 5.0 gives "5.0", and large values use exponent form, e.g.
         * "1.0E7".
         */
        override val valueText: String
            get() = value.toString()
    }

    data class DimensionAttributeDateValueModel(
        override val attributeMetaId: Int,
        private val value: LocalDate,
    ) : DimensionAttributeValueModel() {
        override val type: AttributeType = AttributeType.DATE
        override val valueText: String
            get() = value.toString()
    }

    data class DimensionAttributeTimestampValueModel(
        override val attributeMetaId: Int,
        private val value: Instant,
    ) : DimensionAttributeValueModel() {
        override val type: AttributeType = AttributeType.TIMESTAMP

        // Formats as yyyy-MM-ddTHH:mm:ss.SSSZ
        override val valueText: String
            get() {
                val timeZone = TimeZone.currentSystemDefault()
                val timestamp = value.toLocalDateTime(timeZone)

                // Each field is zero-padded to a fixed width, e.g. year 987 gives "0987". The nanosecond is
                // divided by 1,000,000 and padded to three digits, so 5,000,000 gives "005".
                return timestamp.year.toString().padStart(4, '0') +
                        '-' +
                        timestamp.monthNumber.toString().padStart(2, '0') +
                        '-' +
                        timestamp.dayOfMonth.toString().padStart(2, '0') +
                        'T' +
                        timestamp.hour.toString().padStart(2, '0') +
                        ':' +
                        timestamp.minute.toString().padStart(2, '0') +
                        ':' +
                        timestamp.second.toString().padStart(2, '0') +
                        '.' +
                        (timestamp.nanosecond / 1000000).toString().padStart(3, '0') +
                        'Z'
            }
    }

    data class DimensionAttributeLocationValueModel(
        override val attributeMetaId: Int,
        private val value: List<Double>,
    ) : DimensionAttributeValueModel() {
        override val type: AttributeType = AttributeType.LOCATION
        override val valueText: String
            get() = "[${value.joinToString(",")}]"
    }

    /**
     * This holds an Int like the integer variant, but because it is a separate class, an integer
     * and a choice with equal numbers never compare equal.
     */
    data class DimensionAttributeChoiceValueModel(
        override val attributeMetaId: Int,
        private val value: Int,
    ) : DimensionAttributeValueModel() {
        override val type: AttributeType = AttributeType.CHOICE
        override val valueText: String
            get() = value.toString()
    }

    companion object {
        fun create(
            type: AttributeType,
            value: String,
            attributeMetaId: Int,
        ): DimensionAttributeValueModel =
            when (type) {
                AttributeType.STRING -> DimensionAttributeStringValueModel(attributeMetaId, value)
                AttributeType.INTEGER ->
                    DimensionAttributeIntegerValueModel(attributeMetaId, value.toInt())

                AttributeType.DECIMAL ->
                    DimensionAttributeDecimalValueModel(attributeMetaId, value.toDouble())

                AttributeType.DATE ->
                    DimensionAttributeDateValueModel(attributeMetaId, LocalDate.parse(value))

                AttributeType.TIMESTAMP ->
                    DimensionAttributeTimestampValueModel(
                        attributeMetaId,
                        Instant.parse(value),
                    )

                AttributeType.LOCATION -> {
                    // Parses a bracketed, comma-separated list of numbers
                    val locationString = value.removeSurrounding("[", "]")
                    val locations = locationString.split(",").map { it.toDouble() }
                    DimensionAttributeLocationValueModel(attributeMetaId, locations)
                }

                AttributeType.CHOICE ->
                    DimensionAttributeChoiceValueModel(attributeMetaId, value.toInt())
            }
    }
}
