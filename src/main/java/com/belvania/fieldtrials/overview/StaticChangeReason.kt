/*
 * Fixed ChangeReason that holds its text and code exactly as given.
 */
package com.belvania.fieldtrials.overview

class StaticChangeReason(override val localizedText: String, override val code: String) : ChangeReason
