/*
 * Extends the shared trial measurable fields with a nullable treatment id and a list of
 * measurements.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel

interface SyncTrialFactAPIModel: SyncTrialMeasurableValue {
    val treatmentId: Int?
    val measurements: List<FactMeasurementEntryAPIModel>
}
