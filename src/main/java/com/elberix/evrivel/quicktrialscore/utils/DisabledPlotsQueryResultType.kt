package com.elberix.evrivel.quicktrialscore.utils

/**
 * Singleton QueryResultType marker typed to DisabledPlotsQueryResult, with a generated readable
 * toString.
 */
data object DisabledPlotsQueryResultType : QueryResultType<DisabledPlotsQueryResult>()
