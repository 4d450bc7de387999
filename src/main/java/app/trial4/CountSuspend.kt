/*
 * Suspending extension that returns the total count reported by the loader's unitStore.
 */
package app.trial4

suspend fun DatasetDetailLoader.count(): Int {
    return unitStore.countAll()
}
