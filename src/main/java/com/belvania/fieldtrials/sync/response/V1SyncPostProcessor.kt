/*
 * Implements the post-sync step as two static calls on AbstractModelWithDimensions, made in
 * sequence: first marking invalid facts through ValidRecordFilter, then marking optional facts
 * with a null argument.
 */
package com.belvania.fieldtrials.sync.response

import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions
import com.belvania.fieldtrials.sync.infrastructure.SyncPostProcessor

/**
 * Handles all post-sync actions.
 */
class V1SyncPostProcessor : SyncPostProcessor {
    override fun execute() {
        AbstractModelWithDimensions.ValidRecordFilter.markInvalidFacts()
        AbstractModelWithDimensions.markOptionalFacts(null)
    }
}
