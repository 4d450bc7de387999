/*
 * Runs database work off the main thread and hands each outcome back to the main thread. A single
 * lazily created instance owns two things: a single-thread executor, so submitted tasks run one at
 * a time in submission order, and a Handler bound to the main looper. submitTask wraps a
 * CallableTask in a DatabaseTask. Its call runs the work, records the value or the exception, and
 * then queues notifySuccess or notifyError on the main thread.
 */
package app.db.dao;

import app.messages.android.Logger;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class DatabaseExecutor {
    private static DatabaseExecutor instance;

    private ExecutorService executor;
    private Handler mainHandler;

    private DatabaseExecutor() {
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static DatabaseExecutor getInstance() {
        if (instance == null) {
            instance = new DatabaseExecutor();
        }
        return instance;
    }

    /**
     * The callback is always posted to the main thread. The returned Future yields the task's
     * value, or null if the work threw, because call never rethrows.
     */
    Future submitTask(CallableTask task) {
        DatabaseTask mainTask = new DatabaseTask(task, mainHandler, true);
        return executor.submit(mainTask);
    }

    private static class DatabaseTask implements Callable {
        CallableTask callback;
        Handler handler;
        Object result;
        boolean postResult;
        boolean succeeded;
        Exception error;

        DatabaseTask(CallableTask task, Handler handler, boolean postResult) {
            this.callback = task;
            this.handler = handler;
            this.postResult = postResult;
            this.succeeded = false;
        }

        void deliver() {
            if (succeeded) {
                callback.notifySuccess(result);
            } else {
                callback.notifyError(error);
            }
        }

        void dispatch() {
            if (postResult) {
                handler.post(this::deliver);
            } else {
                deliver();
            }
        }

        @Override
        public Object call() {
            result = null;
            try {
                result = callback.call();
                succeeded = true;
            } catch (Exception e) {
                error = e;
                Logger.error("DatabaseWorker", "Error executing database task!", e);
            } finally {
                // Runs in finally so the callback fires on both success and failure, after result
                // or error is set.
                dispatch();
            }
            return result;
        }
    }
}
