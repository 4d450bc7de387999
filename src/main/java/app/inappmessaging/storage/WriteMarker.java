/*
 * Names ItemStore under this type without adding any methods.
 */
package app.inappmessaging.storage;

import app.filter.store.ItemStore;

public interface WriteMarker extends ItemStore
{
}
