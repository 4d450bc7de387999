/*
 * Immutable pairing of a scheduled visit ID with its date, which is stored as a plain string.
 */
package com.elberix.evrivel.quicktrialscore.utils

data class TrialScheduledDateQueryResult(val scheduledVisitId: String, val date: String)
