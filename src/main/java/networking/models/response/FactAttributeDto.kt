package networking.models.response

import kotlinx.serialization.Serializable

/**
 * One measurement of a fact as sent flat in its JSON object ("mes_<id>" and its companion keys):
 * the measurement meta id and the value, null when the fact has no value for it.
 * MeasurementListSerializer reads and writes these keys.
 */
@Serializable
data class FactAttributeDto(
    val id: Int,
    val value: FactMeasurementValueAPIModel?
)
