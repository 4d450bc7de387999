/*
 * Set-value actions carry no settings, so every instance equals every other and shares one hash.
 */
package com.belvania.fieldtrials.backend.db.models.traitAction

class SetValueProperties: TraitActionProperties {
    override fun equals(other: Any?): Boolean {
        return other is SetValueProperties;
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
