/*
 * Single shared QueryResultType instance whose type argument is TraitLimitQueryResult.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object TraitLimitQueryResultType : QueryResultType<TraitLimitQueryResult>()
