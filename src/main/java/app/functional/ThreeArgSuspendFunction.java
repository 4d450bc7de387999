package app.functional;

import ef.l_2;
import ef.p_2;

import Ve.e_2;

/**
 * Functional interface; invoke returns a plain Object, so callers must cast.
 */
public interface ThreeArgSuspendFunction {
    Object invoke(p_2 arg1, l_2 arg2, e_2 cont);
}
