/*
 * Small helpers for conditional filtering, RxJava3 Completable chaining, Observable-to-LiveData
 * bridging and disposable bookkeeping.
 */
package app.ui2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action

/**
 * When condition is false the receiver itself is returned unfiltered; otherwise the result is a
 * new List of matches.
 */
inline fun <reified T : Any> Iterable<T>.filterIf(
    condition: Boolean,
    crossinline predicate: (T) -> Boolean
): Iterable<T> {
    return if (condition) {
        filter { predicate(it) }
    } else {
        this
    }
}

// When the condition is false the receiver runs alone and completes without next.
fun Completable.thenIfOrComplete(condition: Boolean, next: CompletableSource): Completable {
    return if (condition) {
        andThen(next)
    } else {
        this
    }
}

/**
 * The same action is registered through both doOnTerminate and doOnDispose.
 */
fun Completable.onDisposeAction(action: Action) : Completable = this
    .doOnTerminate(action)
    .doOnDispose(action)

fun <T : Any> Observable<T>.toLiveData(): LiveData<T> {
    val clickState = MutableLiveData<T>()
    // The returned Disposable is not kept, and postValue delivers on the main thread, where values
    // posted faster than they are dispatched collapse to the latest.
    this.subscribe(
        { clickState.postValue(it) },
        ErrorLogger
    )
    return clickState
}

/**
 * Returns the same Disposable so the call can end a chain.
 */
fun Disposable.addTo(compositeDisposable: CompositeDisposable): Disposable {
    compositeDisposable.add(this)
    return this
}
