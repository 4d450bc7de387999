package app.models

/**
 * One scheduled-visit observation: the measurement meta (dimensionId holds the brameTorId) that a
 * scheduled visit asks for. Built by toParsedDate from the synced observation.
 */
data class Observation(
    val id: Int,
    val scheduledVisitId: Int,
    val dimensionId: Int,
) : Model
