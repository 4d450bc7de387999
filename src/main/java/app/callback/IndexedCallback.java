package app.callback;

import Ve.e_2;

/**
 * Like ValueCallback, but also receives an int index.
 */
public interface IndexedCallback {
    Object apply(int i, e_2 continuation);
}
