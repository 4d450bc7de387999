package app.inappmessaging.storage;

import app.filter.store.FilterSource;

/**
 * Declares no methods beyond those of FilterSource.
 */
public interface CountHolder extends FilterSource
{

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();
}
