/*
 * Names CollectionStore under this type without adding any methods.
 */
package app.inappmessaging.storage;

import app.filter.store.CollectionStore;

public interface ReadMarker extends CollectionStore
{
}
