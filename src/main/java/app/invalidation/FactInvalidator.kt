/*
 * Post-processing step that calls resolve, then reject, on the injected provider.
 */
package app.invalidation

import app.dataset.Provider

class FactInvalidator(private val factInvalidator: Provider) : PostProcessor {
    override suspend fun process() {
        factInvalidator.resolve()
        factInvalidator.reject()
    }
}
