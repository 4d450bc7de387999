/*
 * Selects between the ClearAll and KeepUnchanged modes passed to SyncableDataDeleteHandler.
 */
package com.belvania.fieldtrials.sync.response

enum class SyncableDataDeleteStrategy {
    ClearAll,
    KeepUnchanged,
}
