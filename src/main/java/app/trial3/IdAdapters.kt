package app.trial3

import db.query.b_2

/**
 * Both fields share the type b_2, so swapped constructor arguments still compile.
 */
class IdAdapters(
    val trialIdAdapter: b_2,
    val customerIdAdapter: b_2
)
