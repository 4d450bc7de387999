package com.belvania.fieldtrials.utils;

/**
 * Callback which receives the result of a successful operation.
 */
public interface OnSuccessListener<V> {
    /**
     * Receives the value produced by the operation.
     */
    void onSuccess(V result);
}
