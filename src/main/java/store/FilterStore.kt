package store

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * One stored value (the trial list filter, the selective-sync flag, the time until which the sync
 * banner stays dismissed) that callers read at once, replace, change from its current value, or
 * watch as a flow that emits the current value and every later one.
 */
interface FilterStore<T> {
    fun get(): T

    fun set(value: T)

    fun update(transform: (T) -> T)

    fun observe(): Flow<T>
}

/** Emits read() now, then again after each save of key: observe() of the stores kept in SharedPreferences. */
fun <T> SharedPreferences.observeKey(key: String, read: () -> T): Flow<T> = callbackFlow {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (changedKey == key) trySend(read())
    }
    registerOnSharedPreferenceChangeListener(listener)
    send(read())
    awaitClose { unregisterOnSharedPreferenceChangeListener(listener) }
}
