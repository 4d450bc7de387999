/*
 * Singleton result-type key for queries that yield ReqQueryResult rows.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object ReqQueryResultType : QueryResultType<ReqQueryResult>()
