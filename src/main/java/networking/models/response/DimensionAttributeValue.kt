package networking.models.response

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * One attribute value of a dimension as the server sends it: the attribute id and one typed value.
 * Decoding goes through DimensionAttributeValueSerializer, which picks the subtype from the value_*
 * field that is set.
 */
@Serializable(with = DimensionAttributeValueSerializer::class)
sealed class DimensionAttributeValue {
    abstract val id: Int

    data class StringValueModel(override val id: Int, val value: String) : DimensionAttributeValue()

    data class NumericValueModel(override val id: Int, val value: Double) : DimensionAttributeValue()

    data class DateValueModel(override val id: Int, val value: LocalDate) : DimensionAttributeValue()

    data class TimestampValueModel(override val id: Int, val value: Instant) : DimensionAttributeValue()

    data class LocationValueModel(override val id: Int, val value: List<Double>) : DimensionAttributeValue()

    data class ChoiceValueModel(override val id: Int, val value: Int) : DimensionAttributeValue()
}
