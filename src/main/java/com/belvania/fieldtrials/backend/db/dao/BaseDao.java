package com.belvania.fieldtrials.backend.db.dao;

import com.google.common.collect.Maps;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.utils.ExceptionRunnable;
import com.belvania.fieldtrials.utils.LogUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

/**
 * Base DAO for all tables. Transactional work is routed through the shared single-thread
 * DatabaseWorker, so work queued from different DAOs still runs one task at a time.
 */
public class BaseDao<T, ID> extends BaseDaoImpl<T, ID> {

    private static final String TAG = "BaseDao";
    private final Lazy<EvriVelAnalyticsInterface> analytics = KoinJavaComponent.inject(EvriVelAnalyticsInterface.class);

    private final DatabaseWorker databaseWorker = DatabaseWorker.getInstance();

    public BaseDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The cast is unchecked. The caller's target type must match the DAO class registered for
     * clazz, or a ClassCastException is raised where the result is assigned. Only models with a
     * text id are served.
     */
    @SuppressWarnings({"unchecked", "SameParameterValue"})
    public <D extends BaseDao<M, String>, M> D getDao(Class<M> clazz) throws SQLException {
        return (D) DaoManager.createDao(getConnectionSource(), clazz);
    }

    /**
     * The fragments are passed as bound arguments, one for each placeholder in sb, in list order.
     */
    public GenericRawResults<String[]> queryRaw(StringBuilder sb, List<String> rawFragments) throws SQLException {
        String stringResult = sb.toString();
        String[] parameters = rawFragments.toArray(new String[] {});
        return this.queryRaw(stringResult, parameters);
    }

    @SuppressWarnings("UnstableApiUsage")
    public <K, V> Map<K, V> queryRawMap(String sql, DataType keyType, DataType valueType, String... arguments) throws SQLException {
        Map<K, V> result;
        try (GenericRawResults<Object[]> rawMap = this.queryRaw(sql, new DataType[]{keyType, valueType}, arguments)) {
            result = Maps.newHashMap();
            for (Object[] objects : rawMap.getResults()) {
                @SuppressWarnings("unchecked")
                K key = (K) objects[0];
                @SuppressWarnings("unchecked")
                V value = (V) objects[1];
                // A repeated key throws instead of silently keeping the last value.
                if(result.containsKey(key)) throw new IllegalArgumentException("Unable to query as a map when row keys are not unique");
                result.put(key, value);
            }
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // If closing the cursor fails, the error is raised to the caller.
            LogUtils.e(TAG, "Failed to close cursor", e);
            throw new SQLException("Failed to close cursor", e);
        }
        return result;
    }

    // Batch tasks must not be run directly: all writes go through the
    // single-thread DatabaseWorker so that only one transaction runs at
    // a time. Use one of the inTransactionAsync / runThrowing methods below.
    @Override
    @Deprecated
    public <CT> CT callBatchTasks(Callable<CT> callable) throws SQLException {
        throw new UnsupportedOperationException("callBatchTasks() is unsupported. Please use one of inTransactionXXX methods instead");
    }

    /**
     * The only route to the ORMLite batch call; the public override above always throws.
     * BatchTaskCaller uses this route on the worker thread.
     */
    private <CT> CT internalCallBatchTasks(Callable<CT> callable) throws SQLException {
        return super.callBatchTasks(callable);
    }

    /**
     * Wrap database operation specified in DatabaseTask in a transaction.
     * Target operation is triggered asynchronously and after success or failure
     * callbacks are run on main UI thread.
     *
     * @param databaseListener a DatabaseTask to be wrapped in a transaction and executed asynchronously
     * @param <V> return value
     * @return a Future that may be used to check result of the operation
     */
    private synchronized <V> Future<V> inTransactionAsync(DatabaseTask<V> databaseListener) {
        BatchTaskCaller<T, ID, V> transaction = new BatchTaskCaller<>(this, databaseListener);
        return this.databaseWorker.executeAsync(transaction);
    }

    /**
     * Same as {@link #inTransactionAsync(DatabaseTask)} but accepting only
     * lambdas instead of a structured interface
     *
     * @param target operation to be wrapped in a transaction and executed asynchronously
     * @param succCb onSuccess callback is run on main UI thread
     * @param errCb onError callback is run on main UI thread
     * @param <V> return value
     * @return a Future that may be used to check result of the operation
     */
    public synchronized <V> Future<V> inTransactionAsync(Callable<V> target, DatabaseTask.OnSuccess<V> succCb, DatabaseTask.OnError errCb) {
        final DatabaseTask<V> transaction = new DatabaseTask<>(target, succCb, errCb);
        return this.inTransactionAsync(transaction);
    }

    /**
     * Fire-and-forget variant with no success callback. A failure is logged to analytics and
     * rethrown, as in the three-argument form.
     */
    public synchronized <V> void runThrowing(Callable<V> target) {
        runThrowing(target, null);
    }

    public synchronized <V> void runThrowing(ExceptionRunnable target) {
        runThrowing(() -> {
            target.run();
            return null;
        }, null);
    }

    public synchronized <V> void runThrowing(Callable<V> target, DatabaseTask.OnSuccess<V> succCb) {
        // The error callback runs on the main thread. The RuntimeException thrown there is raised
        // on that thread, not returned through the Future.
        inTransactionAsync(target, succCb, (e) -> {
            analytics.getValue().logEvent(new AnalyticEvents.ErrorEvent("database_operation_failed", new HashMap<String, Object>() {{
                put("reason", e.getMessage());
            }}));
            throw new RuntimeException(e);
        });
    }

    /**
     * succCb is called without a null check, so callers must pass a non-null Runnable.
     */
    public synchronized void runThrowing(ExceptionRunnable target, final Runnable succCb) {
        inTransactionAsync(() -> {
            target.run();
            return null;
        }, (x) -> succCb.run(), (e) -> {
            analytics.getValue().logEvent(new AnalyticEvents.ErrorEvent("database_operation_failed", new HashMap<String, Object>() {{
                put("reason", e.getMessage());
            }}));
            throw new RuntimeException(e);
        });
    }

    /**
     * Same as {@link #inTransactionAsync(DatabaseTask)} but accepting only
     * lambdas instead of a structured interface
     *
     * @param target operation to be wrapped in a transaction and executed asynchronously
     * @param succCb onSuccess callback is run on main UI thread
     * @param <V> return value
     * @return a Future that may be used to check result of the operation
     */
    public synchronized <V> Future<V> inTransactionAsync(Callable<V> target, DatabaseTask.OnSuccess<V> succCb) {
        // Passing no error callback means a failure is only logged by DatabaseWorker. The Future
        // then yields null.
        return this.inTransactionAsync(target, succCb, null);
    }

    /**
     * Wrapper that constructs a BaseDao#callBatchTasks transaction,
     * runs desired database operation in it, and runs callbacks on
     * main UI thread
     *
     * @param <T> BaseDao object type
     * @param <ID> BaseDao ID type
     * @param <V> Return value type
     */
    private static class BatchTaskCaller<T, ID, V> extends DatabaseTask<V> {

        private BaseDao<T, ID> dao;

        BatchTaskCaller(BaseDao<T, ID> dao, DatabaseTask<V> target) {
            // Reuses the wrapped task's callbacks, so success and error reporting are unchanged.
            // Only the call is replaced by the transactional one.
            super(target, target.onSuccessCallback, target.onErrorCallback);
            this.dao = dao;
        }

        @Override
        public V call() throws Exception {
            // this.target is the original DatabaseTask, whose own call() runs the user's Callable
            // inside the batch transaction.
            return dao.internalCallBatchTasks(this.target);
        }
    }
}
