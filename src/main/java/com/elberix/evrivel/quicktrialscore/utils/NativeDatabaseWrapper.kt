/*
 * Runs query strings, with rows typed by resultType, or runs raw batches.
 */
package com.elberix.evrivel.quicktrialscore.utils

interface NativeDatabaseWrapper {
    fun <T> executeQuery(query: String, resultType: QueryResultType<T>): Outcome<List<T>>
    fun executeRaw(queries: List<String>): Outcome<Unit>
}
