package app.api.requests

/** How many observations are expected for one observed dataset. */
data class ObservationCount(
    val count: Int,
    val observationId: Int,
)
