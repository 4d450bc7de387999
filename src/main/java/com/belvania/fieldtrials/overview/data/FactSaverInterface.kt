/*
 * Contract for storing overview facts. ensureFact creates a fact for an id only when none exists.
 * saveFact writes a value, an optional unit and location, and an optional change reason.
 */
package com.belvania.fieldtrials.overview.data

import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.Unit
import java.sql.SQLException

interface FactSaverInterface {

    fun ensureFact(
        idx: Int,
        factId: String,
        location: GeoJSONPoint?,
        modelInitializer: (AbstractMeasurableModel, Int, GeoJSONPoint?) -> AbstractMeasurableModel,
        overviewVisitProvider: (String) -> OverviewVisit?
    )

    @Throws(SQLException::class)
    fun saveFact(
        fact: Fact,
        measurementDescriptor: MeasurementDescr,
        unit: Unit?,
        location: GeoJSONPoint?,
        value: Any?,
        reason: String?
    )
}
