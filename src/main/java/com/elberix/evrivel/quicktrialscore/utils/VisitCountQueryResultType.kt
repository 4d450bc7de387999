/*
 * Singleton QueryResultType typed to VisitCountQueryResult; being a data object, its toString
 * prints the object name.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object VisitCountQueryResultType : QueryResultType<VisitCountQueryResult>()
