/*
 * Declares two suspending operations, resolve and reject, each completed through a Kotlin
 * continuation.
 */
package app.dataset;

import kotlin.coroutines.Continuation;

public interface Provider {

    Object resolve(Continuation continuation);

    Object reject(Continuation continuation);
}
