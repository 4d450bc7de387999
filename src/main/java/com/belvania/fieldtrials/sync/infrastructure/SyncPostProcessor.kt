/*
 * Defines one action that takes no arguments and returns nothing, run as a post-sync step.
 */
package com.belvania.fieldtrials.sync.infrastructure

interface SyncPostProcessor {
    fun execute()
}
