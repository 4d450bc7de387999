/*
 * Models an attribute value from a network response as one of six variants, each pairing an id
 * with a value of its own type. The base type is serialized through
 * DimensionAttributeValueAPIModelSerializer, while each variant also gets its own generated
 * serializer.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable(with = DimensionAttributeValueAPIModelSerializer::class)
sealed class DimensionAttributeValueAPIModel {
    /**
     * Every variant overrides id, so callers can read it without checking which variant they hold.
     */
    abstract val id: Int

    @Serializable
    data class DimensionAttributeStringValueAPIModel(
        override val id: Int,
        val value: String
    ): DimensionAttributeValueAPIModel()

    @Serializable
    data class DimensionAttributeNumericValueAPIModel(
        override val id: Int,
        val value: Double
    ): DimensionAttributeValueAPIModel()

    @Serializable
    data class DimensionAttributeTimestampValueAPIModel(
        override val id: Int,
        val value: Instant
    ): DimensionAttributeValueAPIModel()

    @Serializable
    data class DimensionAttributeDateValueAPIModel(
        override val id: Int,
        val value: LocalDate
    ): DimensionAttributeValueAPIModel()

    /**
     * No list length is enforced here, so any number of doubles is accepted.
     */
    @Serializable
    data class DimensionAttributeLocationValueAPIModel(
        override val id: Int,
        val value: List<Double>
    ): DimensionAttributeValueAPIModel()

    /**
     * Unlike the string variant, the value here is a plain Int.
     */
    @Serializable
    data class DimensionAttributeChoiceValueAPIModel(
        override val id: Int,
        val value: Int
    ): DimensionAttributeValueAPIModel()
}
