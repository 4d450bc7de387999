package com.belvania.fieldtrials.backend.db.dao;

import java.util.concurrent.Callable;

/**
 * Wrapper for database operations run in a transaction, together
 * with optional success and error callbacks.
 *
 * @param <V> return value of the operation
 */
public class DatabaseTask<V> implements Callable<V> {
    /**
     * Package-private so that BatchTaskCaller can reuse the target and callbacks when wrapping a
     * task.
     */
    Callable<V> target;
    OnSuccess<V> onSuccessCallback;
    OnError onErrorCallback;

    DatabaseTask(Callable<V> target, OnSuccess<V> onSuccess, OnError onError) {
        this.target = target;
        this.onSuccessCallback = onSuccess;
        this.onErrorCallback = onError;
    }

    @Override
    public V call() throws Exception {
        return target.call();
    }

    /**
     * Either callback may be null; a null callback is skipped.
     */
    void runOnSuccess(V value) {
        if (this.onSuccessCallback != null) {
            this.onSuccessCallback.onSuccess(value);
        }
    }

    void runOnError(Exception e) {
        if (this.onErrorCallback != null) {
            this.onErrorCallback.onError(e);
        }
    }

    public interface OnSuccess<V> {
        void onSuccess(V result);
    }

    public interface OnError {
        void onError(Exception e);
    }
}
