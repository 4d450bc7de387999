/*
 * Callback taking a string-to-string map and a Kotlin continuation, returning an untyped result.
 */
package app.functional;

import java.util.Map;

import kotlin.coroutines.Continuation;

public interface MapSuspendFunction {
    Object invoke(Map<String, String> values, Continuation cont);
}
