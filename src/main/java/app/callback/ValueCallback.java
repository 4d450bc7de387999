package app.callback;

import Ve.e_2;

/**
 * Single-method callback whose result comes back as an untyped Object.
 */
public interface ValueCallback {
    Object apply(e_2 continuation);
}
