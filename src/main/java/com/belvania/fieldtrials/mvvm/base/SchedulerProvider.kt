/*
 * Production schedulers: computation for CPU-bound work, io for blocking I/O, and ui for the
 * Android main thread.
 */
package com.belvania.fieldtrials.mvvm.base

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

class SchedulerProvider constructor() : SchedulerProviderInterface {

    override fun computation() = Schedulers.computation()

    override fun ui() = AndroidSchedulers.mainThread()

    override fun io() = Schedulers.io()
}
