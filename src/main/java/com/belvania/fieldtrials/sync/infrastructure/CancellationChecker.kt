/*
 * Exposes a cancellation flag along with operations to cancel and to reset it.
 */
package com.belvania.fieldtrials.sync.infrastructure

interface CancellationChecker {
    val isCancelled: Boolean

    fun cancel()

    fun reset()
}
