package com.belvania.fieldtrials.utils;

/**
 * Callback which receives the error of a failed operation.
 */
public interface OnErrorListener<V> {
    /**
     * V is the error type chosen by the reporting operation.
     */
    void onError(V error);
}
