package app.trial3

import db.query.b_2

/**
 * Holds four b_2 values by name and has no behaviour of its own.
 */
class MeasurementAdapters2(
    public val typeAdapter: b_2,
    public val orderAdapter: b_2,
    public val brameTorIdAdapter: b_2,
    public val unitIdAdapter: b_2
)
