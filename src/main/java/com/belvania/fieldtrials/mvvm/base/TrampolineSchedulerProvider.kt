/*
 * Returns the trampoline scheduler for computation, UI and IO alike, so Rx work runs queued on the
 * calling thread.
 */
package com.belvania.fieldtrials.mvvm.base

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

class TrampolineSchedulerProvider : SchedulerProviderInterface {
    override fun computation(): Scheduler = Schedulers.trampoline()

    override fun ui(): Scheduler = Schedulers.trampoline()

    override fun io(): Scheduler = Schedulers.trampoline()
}
