/*
 * Suspending extension telling whether dimensionStore holds the given key.
 */
package app.trial4

suspend fun DatasetDetailLoader.query(key: String): Boolean {
    return dimensionStore.hasKey(key)
}
