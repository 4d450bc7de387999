/*
 * Singleton result-type key for queries that yield ScheduledDateQueryResult rows.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object ScheduledDateQueryResultType: QueryResultType<ScheduledDateQueryResult>()
