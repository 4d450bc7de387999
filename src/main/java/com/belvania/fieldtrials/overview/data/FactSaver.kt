package com.belvania.fieldtrials.overview.data

import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.FactLog
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.Unit
import java.sql.SQLException
import java.util.UUID

/** Stores the overview's facts in the shared store (SharedStore: the form's MeasurementRepository). */
class FactSaver : FactSaverInterface {

    override fun ensureFact(
        idx: Int,
        factId: String,
        location: GeoJSONPoint?,
        modelInitializer: (AbstractMeasurableModel, Int, GeoJSONPoint?) -> AbstractMeasurableModel,
        overviewVisitProvider: (String) -> OverviewVisit?
    ) {
        // A malformed id throws IllegalArgumentException here, outside the try, so it is not
        // wrapped.
        val uuid = UUID.fromString(factId)
        try {
            // Nothing to do if a non-deleted fact with this id already exists
            if (SharedStore.hasFact(factId)) {
                return
            }
            // Also reached when a row with this id exists but is marked deleted.
            val fact: Fact = Fact()
            modelInitializer(fact, idx, location)
            // The id is set after the initializer runs, so the initializer cannot replace the
            // requested id.
            fact.id = uuid
            // AbstractModelWithDimensions.markOptionalFact, set on the fact before it is stored.
            SharedStore.markOptionalFact(fact)
            // The visit row is stored with the fact (when absent), and only when the provider
            // knows that visit.
            SharedStore.createFact(fact, fact.visit?.let { overviewVisitProvider(it.id) })
        } catch (ex: SQLException) {
            // Rethrown unchecked so ensureFact needs no throws declaration.
            throw RuntimeException(ex)
        }
    }

    @Throws(SQLException::class)
    override fun saveFact(
        fact: Fact,
        measurementDescriptor: MeasurementDescr,
        unit: Unit?,
        location: GeoJSONPoint?,
        value: Any?,
        reason: String?
    ) {
        // A null unit leaves the fact's current unit untouched.
        if (unit != null) {
            measurementDescriptor.setUnit(fact, unit)
        }
        measurementDescriptor.setValue(fact, value)
        var changeReasonLog: ChangeReasonLog? = null
        // A change-reason log is built only when a reason is given. Otherwise null goes to save.
        if (reason != null) {
            changeReasonLog = ChangeReasonLog()
            changeReasonLog.id = UUID.randomUUID().toString()
            val trial: Trial = fact.dataset.trial
            changeReasonLog.trial = trial
            val brameTor = BrameTor()
            // Only the descriptor's id is set on this meta object.
            brameTor.id = measurementDescriptor.dbId()
            changeReasonLog.brameTor = brameTor
            changeReasonLog.reason = reason
            changeReasonLog.fact = fact
            changeReasonLog.factLog = FactLog()
        }
        // BaseFactDao.save's steps on the model; the fact, its log and the change reason go to the shared store.
        fact.timestamp = java.util.Date()
        if (location != null) fact.location = location
        fact.clean()
        fact.markNeedsSync()
        SharedStore.saveFact(fact, measurementDescriptor.dbId(), changeReasonLog?.reason)
    }


}
