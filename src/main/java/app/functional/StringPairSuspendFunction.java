/*
 * Callback taking two strings and a Kotlin continuation; it may throw any checked exception.
 */
package app.functional;

import kotlin.coroutines.Continuation;

public interface StringPairSuspendFunction {
    Object invoke(String first, String second, Continuation cont) throws Exception;
}
