/*
 * Singleton result-type key for queries that yield ObservationCountQueryResult rows.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object ObservationCountQueryResultType : QueryResultType<ObservationCountQueryResult>()
