/*
 * Extends SelectionHolder with a pair of booleans and a TenantModel lookup by key.
 */
package app.inappmessaging.storage;

import app.filter.store.SelectionHolder;
import app.models.TenantModel;

import kotlin.Pair;

public interface ContentProvider extends SelectionHolder
{
    Pair<Boolean, Boolean> getResourceLoader();

    TenantModel getContent(String key);
}
