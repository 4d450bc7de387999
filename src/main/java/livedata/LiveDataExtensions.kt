package livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes this LiveData while the owner is at least started and hands each non-null value to
 * action.
 */
fun <T> LiveData<T>.observeLiveData(owner: LifecycleOwner, action: (T) -> Unit) {
    observe(owner, Observer { value -> value?.let(action) })
}
