package loaders;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

/**
 * Runs loadData() off the UI thread and keeps the last result, so a restarted loader delivers it
 * again without loading anew (the role com.belvania.fieldtrials.views.loaders.DatabaseLoader has
 * for the older screens).
 */
public abstract class LoaderBase<T> extends AsyncTaskLoader<T> {
    private T currentData;

    public LoaderBase(@NonNull Context context) {
        super(context);
    }

    protected abstract T loadData();

    @Override
    public T loadInBackground() {
        return loadData();
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        currentData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (currentData != null) {
            deliverResult(currentData);
        }
        if (takeContentChanged() || currentData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        currentData = null;
    }
}
