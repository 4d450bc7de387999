/*
 * Declares one operation that hands an Android Intent to a broadcasting implementation.
 */
package com.belvania.fieldtrials.sync.infrastructure

import android.content.Intent

interface BroadcastSender {
    fun send(intent: Intent)
}
