/*
 * Keeps only (id, flag) pairs whose id is in failedIds; the flag is ignored.
 */
package com.belvania.fieldtrials.mvvm.repository

private class FailedIdsFilter(private val failedIds: List<String>) : (Pair<String, Boolean>) -> Boolean {
    override fun invoke(pair: Pair<String, Boolean>): Boolean {
        return failedIds.contains(pair.first)
    }
}
