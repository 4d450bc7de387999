/*
 * Holds an action with no arguments and no result, run later by callers.
 */
package com.belvania.fieldtrials.utils;

public interface Callback {
    void call();
}
