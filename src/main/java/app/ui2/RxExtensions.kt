package app.ui2

import androidx.lifecycle.E_2
import androidx.lifecycle.J_2

/**
 * When condition is false the receiver itself is returned, not a filtered copy.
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

// When the condition is false the receiver is not chained; e() is returned in its place.
fun se.b_2.thenIfOrComplete(condition: Boolean, next: se.f_2): se.b_2 {
    return if (condition) {
        b(next)
    } else {
        se.b_2.e()
    }
}

/**
 * The same action is registered through both n and j.
 */
fun se.b_2.onDisposeAction(action: ve.a_2) : se.b_2 = this
    .n(action)
    .j(action)

/**
 * Subscribes at once; each value is posted to the holder, and errors only reach ErrorLogger.
 */
fun <T : Any> se.j_2<T>.toLiveData(): E_2<T> {
    val clickState = J_2<T>()
    this.g(
        { clickState.m(it) },
        ErrorLogger
    )
    return clickState
}

/**
 * Returns the receiver so the call can end a chain.
 */
fun te.c_2.addTo(compositeDisposable: te.a_2): te.c_2 {
    compositeDisposable.d(this)
    return this
}
