package app.inappmessaging.storage;

import app.filter.store.SelectionHolder;

/**
 * Declares no methods beyond those of SelectionHolder.
 */
public interface ListenerHolder extends SelectionHolder
{
}
