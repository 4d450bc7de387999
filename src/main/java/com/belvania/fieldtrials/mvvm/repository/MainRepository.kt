/*
 * Turns navigation, keyboard and QR-reader requests into events on RxJava PublishSubjects that
 * observers subscribe to. A PublishSubject does not replay, so only observers already subscribed
 * get an event.
 */
package com.belvania.fieldtrials.mvvm.repository

import io.reactivex.rxjava3.subjects.PublishSubject

class MainRepository {

    val nextNavigationDestination: PublishSubject<Int> = PublishSubject.create()

    val popNavigationStackEvent: PublishSubject<() -> (Unit)> = PublishSubject.create()

    val closeSoftKeyboardEvent: PublishSubject<() -> (Unit)> = PublishSubject.create()

    val startQrReaderEvent: PublishSubject<() -> (Unit)> = PublishSubject.create()

    fun pushNextNavigationDestination(id: Int) {
        nextNavigationDestination.onNext(id)
    }

    fun popNavigationStack() {
        // The empty lambda carries no data and only marks that the event happened.
        popNavigationStackEvent.onNext { }
    }

    fun closeSoftKeyboard() {
        closeSoftKeyboardEvent.onNext { }
    }

    fun startQrReader() {
        startQrReaderEvent.onNext { }
    }
}
