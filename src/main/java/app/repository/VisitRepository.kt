package app.repository

import app.models.VisitModel
import kotlinx.datetime.LocalDate

/** Creates, saves and deletes visits; app.repository.VisitWriterImpl implements it. */
interface VisitRepository {
    suspend fun saveVisit(visit: VisitModel, isCompleted: Boolean)

    suspend fun deleteVisit(visitId: String)

    /** Returns the id of the new visit; [deviceDate] is null when the scheduled visit needs no date. */
    suspend fun createVisit(trialId: Int, scheduledVisitId: Int, siteId: String, deviceDate: LocalDate?): String
}
