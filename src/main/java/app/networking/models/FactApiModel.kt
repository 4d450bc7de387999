package app.networking.models

import networking.models.response.FactAttributeDto

/**
 * A fact record: treatmentId may be null; measurements is non-null and may be empty.
 * TreatmentSerializer writes these fields.
 */
interface FactApiModel : RecordModel {
    val treatmentId: Int?
    val measurements: List<FactAttributeDto>
}
