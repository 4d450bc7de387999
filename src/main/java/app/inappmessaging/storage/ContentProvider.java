package app.inappmessaging.storage;

import app.common.Pair2;
import app.filter.store.SelectionHolder;
import app.models.ContentModel;

/**
 * Unlike the stores here, it extends SelectionHolder and not ItemStore or CollectionStore.
 */
public interface ContentProvider extends SelectionHolder
{
    Pair2 getResourceLoader();

    ContentModel getContent(String key);
}
