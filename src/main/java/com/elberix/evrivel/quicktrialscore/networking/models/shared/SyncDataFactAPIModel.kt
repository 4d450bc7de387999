/*
 * Fact sync record that adds an optional treatment id and measurement entries to the shared
 * measurable fields.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel

interface SyncDataFactAPIModel : SyncDataMeasurableValue {
    val treatmentId: Int?

    val measurements: List<FactMeasurementEntryAPIModel>
}
