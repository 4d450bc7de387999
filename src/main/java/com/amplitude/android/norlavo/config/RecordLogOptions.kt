/*
 * Immutable pair of integer limits defaulting to 1000 and 2000; copy() can change either one
 * alone.
 */
package com.amplitude.android.norlavo.config

data class RecordLogOptions(
    val logCountThreshold: Int = 1000,
    val maxMessageLength: Int = 2000,
)
