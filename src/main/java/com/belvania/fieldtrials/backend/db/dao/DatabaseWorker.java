/*
 * Runs submitted database tasks one at a time, in submission order, on a single background thread.
 * It reports each outcome through the task's success or error callback, posted to the main looper.
 * executeAsync wraps each task in a WrapperTask, which calls the task, catches and logs any
 * exception, and then schedules the callbacks. Because the exception is not rethrown, the returned
 * Future yields the task's value, or null after a failure.
 */
package com.belvania.fieldtrials.backend.db.dao;

import android.os.Handler;
import android.os.Looper;

import com.belvania.fieldtrials.utils.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * DatabaseWorker maintains a single-thread executor that runs all
 * database updates one by one. In addition to the above described
 * behavior, it wraps callables and posts their callbacks on main UI
 * thread.
 */
class DatabaseWorker {

    private static final String TAG = "DatabaseWorker";
    private static DatabaseWorker instance;

    private ExecutorService executor;
    private Handler handler;

    /**
     * Lazily creates the shared instance on the first call. BaseDao takes it from here, so its
     * tasks all queue on the same executor.
     */
    public static DatabaseWorker getInstance() {
        if (instance == null) {
            instance = new DatabaseWorker();
        }
        return instance;
    }

    private DatabaseWorker() {
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
    }

    <V> Future<V> executeAsync(DatabaseTask<V> transaction) {
        // Callbacks from this path are always posted to the main looper, because runOnMainThread
        // is passed as true.
        WrapperTask<V> wrappedTransaction = new WrapperTask<>(transaction, this.handler, true);
        return this.executor.submit(wrappedTransaction);
    }

    /**
     * Wrapper callable that captures results of execution in a safe
     * environment
     *
     * @param <V> return value type
     */
    private static class WrapperTask<V> implements Callable<V> {
        DatabaseTask<V> targetTask;
        boolean  runCallbacksOnMainThread;
        Handler handler;
        boolean success;

        V returnValue;
        Exception exception;

        WrapperTask(DatabaseTask<V> targetTask, Handler handler, boolean runOnMainThread) {
            this.targetTask = targetTask;
            this.handler = handler;
            this.runCallbacksOnMainThread = runOnMainThread;
            this.success = false;
        }

        @Override
        public V call() {
            this.returnValue = null;
            try {
                this.returnValue = this.targetTask.call();
                this.success = true;
            } catch (Exception e) {
                this.exception = e;
                LogUtils.e(TAG, "Error executing database task!", e);
            } finally {
                // Runs in finally, so callbacks are scheduled whether the task returned or threw.
                postResult();
            }
            return this.returnValue;
        }

        void postResult() {
            if (this.runCallbacksOnMainThread) {
                this.handler.post(this::executeCallbacks);
            } else {
                executeCallbacks();
            }
        }

        /**
         * success is set only after the task returns normally, so a failed task reaches runOnError
         * with the exception it caught.
         */
        void executeCallbacks() {
            if (this.success) {
                this.targetTask.runOnSuccess(this.returnValue);
            } else {
                this.targetTask.runOnError(this.exception);
            }
        }
    }
}
