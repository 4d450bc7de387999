package app.functional;

import Ve.e_2;

/**
 * Implementations may throw checked exceptions from invoke, which callers must handle.
 */
public interface StringPairSuspendFunction {
    Object invoke(String first, String second, e_2 cont) throws Exception;
}
