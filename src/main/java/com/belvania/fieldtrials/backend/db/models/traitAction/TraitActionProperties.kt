/*
 * Marker type for the per-type settings of a TraitAction.
 */
package com.belvania.fieldtrials.backend.db.models.traitAction

interface TraitActionProperties {
}
