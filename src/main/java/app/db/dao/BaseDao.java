/*
 * Base for the app's daos: daoFor fetches sibling daos on the same connection source, and the
 * submit methods hand work to DatabaseExecutor. A submitted callable is wrapped in a CallableTask
 * with its callbacks, then in a BatchCallable, whose call() runs it in the library's batch mode
 * through runInBatch and callBatch. The public callBatchTasks is blocked, so that private route is
 * the way into batch mode.
 */
package app.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import analytics.AnalyticEvent;
import analytics.AnalyticsEventSink;
import di.Injector;
import lazy.Lazy;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class BaseDao<T, ID> extends BaseDaoImpl<T, ID> {
    /**
     * Resolved lazily; the sink is only fetched when a failure is reported.
     */
    private final Lazy<AnalyticsEventSink> reporter = Injector.inject(AnalyticsEventSink.class);
    private final DatabaseExecutor executor = DatabaseExecutor.getInstance();

    public BaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    static Object runInBatch(BaseDao dao, Callable callable) throws Exception {
        return dao.callBatch(callable);
    }

    synchronized private Future submitTask(CallableTask task) {
        return executor.submitTask(new BatchCallable(this, task));
    }

    @Override
    public Object callBatchTasks(Callable callable) {
        throw new UnsupportedOperationException("callBatchTasks() is unsupported. Please use one of inTransactionXXX methods instead");
    }

    /**
     * The cast throws ClassCastException if the dao registered for klass is not a BaseDao.
     */
    public BaseDao daoFor(Class klass) throws SQLException {
        return (BaseDao) DaoManager.createDao(getConnectionSource(), klass);
    }

    synchronized public Future submitWithCallbacks(Callable callable, CallableTask.SuccessCallback successCallback,
                                                   CallableTask.ErrorCallback errorCallback) {
        return submitTask(new CallableTask(callable, successCallback, errorCallback));
    }

    synchronized public void submitAsync(Callable callable, CallableTask.SuccessCallback successCallback) {
        // Failures go to reportFailure, which tracks an analytics error event.
        submitWithCallbacks(callable, successCallback, this::reportFailure);
    }

    private void reportFailure(Exception error) {
        AnalyticsEventSink reporter = this.reporter.getValue();
        reporter.trackEvent(new AnalyticEvent.ErrorEvent("database_operation_failed", new ErrorParams(this, error)));
        // Rethrowing makes the error leave onError as an unchecked exception for whoever invoked
        // the callback.
        throw new RuntimeException(error);
    }

    private Object callBatch(Callable callable) throws Exception {
        return super.callBatchTasks(callable);
    }

    // runs the wrapped task as a batch on the owning dao
    private static class BatchCallable extends CallableTask {
        private BaseDao dao;

        BatchCallable(BaseDao dao, CallableTask task) {
            // The task itself becomes the wrapped callable, so call() below runs it, and its
            // callbacks are copied onto this wrapper.
            super(task, task.successCallback, task.errorCallback);
            this.dao = dao;
        }

        @Override
        public Object call() throws Exception {
            return runInBatch(dao, callable);
        }
    }
}
