/*
 * Supplies RxJava's shared single scheduler, which runs its work in order on one background
 * thread, whenever Koin asks for a Scheduler.
 */
package com.belvania.fieldtrials.mvvm.di

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SchedulerFactory: (Scope, ParametersHolder) -> Scheduler {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Scheduler {
        return Schedulers.single()
    }
}
