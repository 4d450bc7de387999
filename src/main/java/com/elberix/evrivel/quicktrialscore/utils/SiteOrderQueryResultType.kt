/*
 * Singleton result-type key for queries that yield SiteOrderQueryResult rows.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object SiteOrderQueryResultType : QueryResultType<SiteOrderQueryResult>()
