package store

import kotlinx.coroutines.flow.Flow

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
