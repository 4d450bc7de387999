/*
 * Extension helpers for the RxJava and view-model layer. The loader wrappers set a Boolean flag to
 * true on subscribe and to false on completion or error, and unwrap turns a Retrofit Response into
 * its body or an error. The debug variants log stream events under a tag, and small helpers keep
 * disposables in a CompositeDisposable or make a filter or chain step conditional.
 */
package com.belvania.fieldtrials.mvvm.base

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.subjects.Subject

import com.belvania.fieldtrials.utils.LogUtils

import retrofit2.Response

/**
 * doOnTerminate runs only on completion or error, not on dispose, so a subscription that is
 * disposed early does not push false.
 */
fun <T : Any> Observable<T>.attachLoader(subject: Subject<Boolean>): Observable<T> {
    return doOnSubscribe { subject.onNext(true) }
        .doOnTerminate {
            subject.onNext(false)
        }
}

fun Completable.attachLoader(subject: Subject<Boolean>): Completable {
    return doOnSubscribe { subject.onNext(true) }
        .doOnTerminate {
            subject.onNext(false)
        }
}

/**
 * These overloads assign value rather than calling postValue, so subscribe and termination must
 * happen on the main thread or LiveData throws.
 */
fun Completable.attachLoader(subject: MutableLiveData<Boolean>): Completable {
    return doOnSubscribe { subject.value = true }
        .doOnTerminate {
            subject.value = false
        }
}

fun <T : Any> Single<T>.attachLoader(subject: Subject<Boolean>): Single<T> {
    return doOnSubscribe { subject.onNext(true) }
        .doOnTerminate {
            subject.onNext(false)
        }
}

fun <T : Any> Single<T>.attachLoader(subject: MutableLiveData<Boolean>): Single<T> {
    return doOnSubscribe { subject.value = true }
        .doOnTerminate {
            subject.value = false
        }
}

/**
 * Subscribes at once, one subscription per call, and forwards items with postValue so they may
 * arrive from a background thread; an error is logged and ends the stream, and the LiveData keeps
 * its last posted value.
 */
fun <T : Any> Observable<T>.toLiveData(): LiveData<T> {
    val liveData = MutableLiveData<T>()
    subscribe(
        { liveData.postValue(it) }
    ) { LogUtils.e("Extensions.kt", "Error in observable", it) }
    return liveData
}

/**
 * Fails the Single when the code is outside 200..299, for example 404 gives "Response Code: 404,
 * Message: Not Found"; a successful response with a null body, such as a 204, fails with the same
 * kind of message.
 */
fun <T : Any> Single<Response<T>>.unwrap(): Single<T> {
    return map {
        if (!it.isSuccessful) {
            throw Throwable("Response Code: ${it.code()}, Message: ${it.message()}")
        } else {
            it.body() ?: throw Throwable("Response Code: ${it.code()}, Message: ${it.message()}")
        }
    }
}

/**
 * Lets `disposables += d` add a subscription to the composite.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

/**
 * Returns the same disposable, so the call can end a subscribe chain and the result can still be
 * kept.
 */
fun Disposable.addTo(compositeDisposable: CompositeDisposable): Disposable {
    compositeDisposable.add(this)
    return this
}

/**
 * doOnEach already sees error notifications, so an error is logged twice, once by doOnEach and
 * once by doOnError.
 */
fun <T : Any> Observable<T>.debug(tag: String = "RxDebug"): Observable<T> {
    return this.doOnEach { Log.d(tag, "$it") }
        .doOnError { Log.d(tag, "$it") }
        .doOnSubscribe { Log.d(tag, "subscribed") }
        .doOnDispose { Log.d(tag, "disposed") }
        .doOnTerminate { Log.d(tag, "terminated") }
}

fun <T : Any> Single<T>.debug(tag: String = "RxDebug"): Single<T> {
    return this
        .doOnTerminate { Log.d(tag, "terminated") }
        .doOnSuccess { Log.d(tag, "$it") }
        .doOnError { Log.d(tag, "$it") }
        .doOnSubscribe { Log.d(tag, "subscribed") }
        .doOnDispose { Log.d(tag, "disposed") }
}

fun Completable.debug(tag: String = "RxDebug"): Completable {
    return this
        .doOnTerminate { Log.d(tag, "terminated") }
        .doOnComplete { Log.d(tag, "completed") }
        .doOnError { Log.d(tag, "$it") }
        .doOnSubscribe { Log.d(tag, "subscribed") }
        .doOnDispose { Log.d(tag, "disposed") }
}

/**
 * Runs [action] when the completable terminates and when it is disposed.
 */
fun Completable.doOnAnyEnd(action: Action): Completable {
    return doOnTerminate(action)
        .doOnDispose(action)
}

/**
 * When condition is false, the receiver is returned unchanged; otherwise filter builds a new list.
 */
fun <T> Iterable<T>.filterIf(condition: Boolean, predicate: (T) -> Boolean): Iterable<T> {
    return if (condition) filter(predicate) else this
}

/**
 * The condition is read once when the chain is built, not when it is subscribed.
 */
fun Completable.andThenIf(condition: Boolean, next: CompletableSource): Completable {
    return if (condition) this.andThen(next) else this
}


/**
 * A null textId leaves the builder without a positive button, and the builder is returned either
 * way for chaining.
 */
fun AlertDialog.Builder.setNullablePositiveButton(textId: Int?, listener: DialogInterface.OnClickListener): AlertDialog.Builder {
    textId?.let {
        setPositiveButton(it, listener)
    }
    return this
}

/**
 * Behaves like the positive variant, but for the negative button.
 */
fun AlertDialog.Builder.setNullableNegativeButton(textId: Int?, listener: DialogInterface.OnClickListener): AlertDialog.Builder {
    textId?.let {
        setNegativeButton(it, listener)
    }
    return this
}
