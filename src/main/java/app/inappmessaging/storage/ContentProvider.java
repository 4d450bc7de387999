package app.inappmessaging.storage;

import kotlin.Pair;
import app.filter.store.SelectionHolder;
import app.models.ContentModel;

/**
 * Unlike the stores here, it extends SelectionHolder and not ItemStore or CollectionStore.
 */
public interface ContentProvider extends SelectionHolder
{
    Pair getResourceLoader();

    ContentModel getContent(String key);
}
