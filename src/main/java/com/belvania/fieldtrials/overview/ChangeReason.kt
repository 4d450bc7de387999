/*
 * Contract for a change reason, made of display text plus a code.
 */
package com.belvania.fieldtrials.overview

interface ChangeReason {
    val localizedText: String
    val code: String
}
