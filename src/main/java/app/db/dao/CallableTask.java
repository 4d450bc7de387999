/*
 * Pairs a callable with optional success and error callbacks; call() delegates to the callable,
 * and each notify method forwards to its callback, doing nothing when that callback is null.
 */
package app.db.dao;

import java.util.concurrent.Callable;

public class CallableTask implements Callable {
    /**
     * Fields are package-private so BatchCallable can copy them into its own task.
     */
    Callable callable;
    SuccessCallback successCallback;
    ErrorCallback errorCallback;

    CallableTask(Callable callable, SuccessCallback successCallback, ErrorCallback errorCallback) {
        this.callable = callable;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    void notifyError(Exception error) {
        if (errorCallback != null) {
            errorCallback.onError(error);
        }
    }

    void notifySuccess(Object result) {
        if (successCallback != null) {
            successCallback.onSuccess(result);
        }
    }

    @Override
    public Object call() throws Exception {
        return callable.call();
    }

    public interface SuccessCallback {
        void onSuccess(Object result);
    }

    public interface ErrorCallback {
        void onError(Exception error);
    }
}
