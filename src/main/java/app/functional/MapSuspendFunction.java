package app.functional;

import java.util.Map;

import Ve.e_2;

/**
 * Functional interface; invoke returns a plain Object, so callers must cast.
 */
public interface MapSuspendFunction {
    Object invoke(Map values, e_2 cont);
}
