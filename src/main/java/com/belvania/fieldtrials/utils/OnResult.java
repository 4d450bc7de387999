package com.belvania.fieldtrials.utils;

/**
 * Callback which produces a result.
 */
public interface OnResult<T> {
    /**
     * Takes no arguments and returns the produced value.
     */
    T call();
}
