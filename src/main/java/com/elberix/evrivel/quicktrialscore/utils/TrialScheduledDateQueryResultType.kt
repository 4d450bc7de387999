/*
 * Single shared QueryResultType instance whose type argument is TrialScheduledDateQueryResult.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object TrialScheduledDateQueryResultType : QueryResultType<TrialScheduledDateQueryResult>()
