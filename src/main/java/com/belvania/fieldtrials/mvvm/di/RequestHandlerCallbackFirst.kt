/*
 * Used by RequestHandlerFactory as RequestHandler's second constructor argument.
 */
package com.belvania.fieldtrials.mvvm.di

import okhttp3.Call

// No-op callback
internal object RequestHandlerCallbackFirst : (Call) -> Unit {
    override fun invoke(call: Call) {}
}
