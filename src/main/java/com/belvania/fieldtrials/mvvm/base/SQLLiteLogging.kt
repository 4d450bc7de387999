/*
 * Log tag used when logging Room SQL queries.
 */
package com.belvania.fieldtrials.mvvm.base

const val ROOM_LOGGING_TAG = "roomQueryLog"
