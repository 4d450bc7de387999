package app.cursor

import db.query.c_2
import j4.b_2

/**
 * Collects all results from this query into a list.
 *
 * Asynchronous cursor steps are awaited one by one; synchronous steps are read directly.
 *
 * @return A [List] containing all mapped results from the query
 */
suspend fun <T> c_2<T>.collectAll(): List<T> =
    a { cursor ->
        val first = cursor.next()
        // Each row is mapped while the cursor sits on it. A false first step means no rows, so an
        // empty list is returned.
        val results = mutableListOf<T>()
        when (first) {
            is b_2.a_2 ->
                b_2.a_2 {
                    if (first.await()) {
                        do {
                            results.add(this@collectAll.e().invoke(cursor))
                        } while (cursor.next().await())
                    }
                    results
                }

            is b_2.d_2 -> {
                if (first.value) {
                    do {
                        results.add(this@collectAll.e().invoke(cursor))
                    } while (cursor.next().value)
                }
                // The result is wrapped in the same kind of step as the first one.
                b_2.d_2(results)
            }
        }
    }.await()
