package com.belvania.fieldtrials.overview.data

import com.belvania.fieldtrials.backend.db.dao.FactDao
import com.belvania.fieldtrials.backend.db.dao.VisitDao
import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.FactLog
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.RecordLogs
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.Unit
import com.belvania.fieldtrials.utils.Dao
import java.sql.SQLException
import java.util.UUID

class FactSaver(
    private val visitDao: VisitDao,
    private val factDao: FactDao
) : FactSaverInterface {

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
            if (Dao.fact.queryBuilder().where()
                    .idEq(uuid).and().eq("deleted", false)
                    .countOf() > 0
            ) {
                return
            }
            // Also reached when a row with this id exists but is marked deleted.
            val fact: Fact = Fact()
            modelInitializer(fact, idx, location)
            // The id is set after the initializer runs, so the initializer cannot replace the
            // requested id.
            fact.id = uuid
            // The visit row is ensured before the fact is written, and only when the provider
            // knows that visit.
            if (fact.visit != null) {
                val vid: String = fact.visit.id
                val ov = overviewVisitProvider(vid)
                if (ov != null) {
                    visitDao.ensureExists(ov.scheduledVisitId, fact.visit.id, ov.siteId)
                }
            }
            factDao.createOrUpdate(fact)
            RecordLogs.logFact(uuid)
            AbstractModelWithDimensions.markOptionalFact(fact.dataset.id, fact.id)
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
        factDao.save(fact, location, changeReasonLog)
    }


}
