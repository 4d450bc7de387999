/*
 * Singleton result-type key for queries that yield PlotCountQueryResult rows.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object PlotCountQueryResultType : QueryResultType<PlotCountQueryResult>()
