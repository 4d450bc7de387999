package app.inappmessaging.storage;

import app.filter.store.FilterSource;

/**
 * Declares no methods beyond those of FilterSource.
 */
public interface CountHolder extends FilterSource
{
}
