package app.networking.models

import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialMeasurableValue
import networking.models.response.FactAttributeDto

/**
 * A fact record: treatmentId may be null; measurements is non-null and may be empty.
 * TreatmentSerializer writes these fields.
 */
interface FactApiModel : SyncTrialMeasurableValue {
    val treatmentId: Int?
    val measurements: List<FactAttributeDto>
}
