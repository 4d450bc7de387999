package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

/**
 * Declares no methods of its own. It only joins ItemStore and ResultsSink under one type.
 */
public interface SessionMarker extends ItemStore, ResultsSink
{
}
