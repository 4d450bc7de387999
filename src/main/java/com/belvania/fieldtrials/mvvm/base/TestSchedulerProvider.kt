/*
 * Routes all three schedulers to one TestScheduler, so a test runs every queued task by advancing
 * its virtual clock.
 */
package com.belvania.fieldtrials.mvvm.base

import io.reactivex.rxjava3.schedulers.TestScheduler

class TestSchedulerProvider(
    private val scheduler: TestScheduler
) : SchedulerProviderInterface {

    override fun computation() = scheduler

    override fun ui() = scheduler

    override fun io() = scheduler
}
