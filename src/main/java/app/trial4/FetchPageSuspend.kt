/*
 * Suspending extension that observes filterStore for a dataset id and returns whatever y makes of
 * it.
 */
package app.trial4

import Fg.y

suspend fun DatasetDetailLoader.fetchPage(datasetId: Int): Any? {
    return y(filterStore.observe(datasetId))
}
