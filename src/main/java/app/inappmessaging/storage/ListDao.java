/*
 * Extends ItemStore with one lookup that returns a raw List by ids.
 */
package app.inappmessaging.storage;

import app.filter.store.ItemStore;

import java.util.Collection;
import java.util.List;

public interface ListDao extends ItemStore
{
    List listByIds(Collection ids);
}
