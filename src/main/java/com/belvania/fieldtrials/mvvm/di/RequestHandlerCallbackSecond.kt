/*
 * Used by RequestHandlerFactory as RequestHandler's third constructor argument.
 */
package com.belvania.fieldtrials.mvvm.di

import okhttp3.Call

// No-op callback
internal object RequestHandlerCallbackSecond : (Call) -> Unit {
    override fun invoke(call: Call) {}
}
