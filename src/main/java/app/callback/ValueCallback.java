/*
 * Callback that takes only a Kotlin coroutine Continuation and returns an Object.
 */
package app.callback;

import kotlin.coroutines.Continuation;

public interface ValueCallback {
    Object apply(Continuation continuation);
}
