/*
 * Lets code get its schedulers through an injectable abstraction instead of static calls.
 */
package com.belvania.fieldtrials.mvvm.base

import io.reactivex.rxjava3.core.Scheduler

interface SchedulerProviderInterface {
    fun computation(): Scheduler

    fun ui(): Scheduler

    fun io(): Scheduler
}
