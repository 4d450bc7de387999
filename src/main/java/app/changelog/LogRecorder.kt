package app.changelog

import app.models.ExtraModel
import app.models.FactModel
import app.models.VisitModel

/**
 * Writes the change log of visits, facts and extras (app/changelog/ChangeLogRecorder); the
 * measurement store and the visit sync gateway call it inside their write transactions.
 */
interface LogRecorder {
    fun logVisit(visit: VisitModel)

    /** A non-null reason is stored as its own record pointing at the fact's log. */
    fun logFact(fact: FactModel, reason: ChangeReasonLogData?)

    fun logExtra(extra: ExtraModel)
}
