package app.trial3

import db.query.b_2

/**
 * Holds three b_2 values by name and has no behaviour of its own.
 */
class VisitMeasurementAdapters(
    public val typeAdapter: b_2,
    public val brameTorIdAdapter: b_2,
    public val scheduledVisitIdAdapter: b_2
)
