/*
 * Callback contract for approving a change with a reason or cancelling it, each finishing through
 * a consumer.
 */
package com.belvania.fieldtrials.overview

import androidx.core.util.Consumer

interface ChangeReasonResultHandler {
    fun onChangeApproved(reason: ChangeReason, callback: Consumer<Void?>)
    fun onChangeCanceled(index: Int, value: Any?, callback: Consumer<Void?>)
}
