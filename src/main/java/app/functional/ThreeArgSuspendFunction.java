/*
 * Callback taking a two-argument Kotlin function, a one-argument Kotlin function and a
 * continuation, returning an untyped result.
 */
package app.functional;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface ThreeArgSuspendFunction {
    Object invoke(Function2 arg1, Function1 arg2, Continuation cont);
}
