package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.ResultsSink;

import java.util.List;

public interface ClientStateDao extends CollectionStore, ResultsSink
{
    List listStatesById(int id);

    /**
     * Key and value are both String, so swapping them compiles without warning.
     */
    void saveState(int id, String key, String value);
}
