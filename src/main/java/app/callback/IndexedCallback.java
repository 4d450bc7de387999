/*
 * Callback that takes an int index and a Kotlin coroutine Continuation and returns an Object.
 */
package app.callback;

import kotlin.coroutines.Continuation;

public interface IndexedCallback {
    Object apply(int i, Continuation continuation);
}
