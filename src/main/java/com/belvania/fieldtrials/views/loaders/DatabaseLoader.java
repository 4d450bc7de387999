package com.belvania.fieldtrials.views.loaders;

import androidx.loader.content.AsyncTaskLoader;

import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.models.AbstractModel;
import com.belvania.fieldtrials.utils.LogUtils;

import java.sql.SQLException;

/**
 * Runs load() off the UI thread and caches the last result, so a restarted loader can deliver it
 * again without a new query.
 */
public abstract class DatabaseLoader<T> extends AsyncTaskLoader<T> {
    private static final String TAG = "DatabaseLoader";

    protected final DatabaseOpenHelper dbHelper;
    private T currentData;

    public DatabaseLoader(BaseActivity context) {
        super(context);
        dbHelper = context.getDatabaseHelper();
    }

    /**
     * Unchecked cast: the caller's target type D picks the DAO type, and a mismatch fails only
     * where the result is assigned.
     */
    protected <D extends BaseDao<M, ID>, M extends AbstractModel<ID>, ID> D getDao(Class<M> dataClass)
            throws SQLException {
        return (D) dbHelper.getDao(dataClass);
    }

    abstract protected T load() throws Exception;

    @Override
    public T loadInBackground() {
        T result;

        try {
            // Any exception from load() is logged and becomes a null result, so callers cannot
            // tell a failure from a load that returned null.
            result = load();
        } catch (Exception e) {
            LogUtils.e(TAG, "error running loader", e);
            result = null;
        }

        return result;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            // A result came in after the loader was reset
            releaseResources(data);
            return;
        }

        // The new result is cached before delivery so onStartLoading can replay it. The old one is
        // released only after that, and only if it is a different object.
        T oldData = currentData;
        currentData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    /* Runs on the UI thread */
    @Override
    protected void onStartLoading() {
        if (currentData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(currentData);
        }

        startObserving();

        // takeContentChanged runs first on every start, so the pending-change flag is cleared even
        // when no data is cached.
        if (takeContentChanged() || currentData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /* Runs on the UI thread */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /* Runs on the UI thread */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // release loaded data if needed
        if (currentData != null) {
            releaseResources(currentData);
            currentData = null;
        }

        // Stop monitoring for changes.
        stopObserving();
    }

    /* Runs on the UI thread */
    @Override
    public void onCanceled(T data) {
        releaseResources(data);
    }

    private void startObserving() {
        // TODO: ensure we observe changes in DB
    }

    private void stopObserving() {
        // TODO: ensure we observe changes in DB
    }

    private void releaseResources(T data) {
        // TODO: release any resources such as Cursors or database notifications
    }
}
