/*
 * One suspending-style evaluation taking a collection, a map, a string and a Continuation.
 */
package app.database;

import kotlin.coroutines.Continuation;

import java.util.Collection;
import java.util.Map;

public interface ExpressionEvaluator {
    Object evaluate(Collection collection, Map map, String str, Continuation continuation);
}
