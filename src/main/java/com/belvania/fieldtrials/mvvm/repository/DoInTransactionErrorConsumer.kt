/*
 * Stores an RxJava error in a shared reference cell so other code holding the same cell can read
 * it; a later error overwrites an earlier one.
 */
package com.belvania.fieldtrials.mvvm.repository

import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref

private class DoInTransactionErrorConsumer<T>(val throwable: Ref.ObjectRef<Throwable?>) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        throwable.element = error
    }

}
