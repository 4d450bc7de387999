/*
 * Lists the triggers a TraitAction can have; only BARCODE is defined.
 */
package com.belvania.fieldtrials.backend.db.models.traitAction

enum class TraitActionTrigger {
        BARCODE,
        ;
    }
