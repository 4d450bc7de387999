package app.repository

import app.models.VisitModel
import kotlinx.datetime.LocalDate

/**
 * Visit writes that are logged for sync (app/repository/SyncGatewayImpl).
 */
interface SyncGateway {
    /** Stores the visit unless a visit with its id is stored already. */
    suspend fun persistVisit(visit: VisitModel)

    fun saveVisitIfAbsent(visit: VisitModel)

    /** Stores the visit if needed, then its completed flag. */
    suspend fun saveVisit(visit: VisitModel, isCompleted: Boolean)

    /** Deletes the visit with its facts and extras. */
    suspend fun deleteVisit(visitId: String)

    /** Stores the visit if needed, then commits it with the given date. */
    suspend fun commitVisit(visit: VisitModel, deviceDate: LocalDate)
}
