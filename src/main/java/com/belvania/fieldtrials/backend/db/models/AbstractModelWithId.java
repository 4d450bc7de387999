package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the models keyed by a text id stored in the "_id" column.
 */
public abstract class AbstractModelWithId extends AbstractModel<String> {

    @DatabaseField(id = true, columnName = "_id")
    public String id;

    @Override
    public String getId() {
        return id;
    }

    /**
     * The id as the shared representations read it.
     */
    public String getIdValue() {
        return id;
    }

    /**
     * Reads a lazy foreign collection into a list, which runs its query now. A model that was not
     * read through ORMLite has no collection and gets an empty list.
     */
    protected static <T> List<T> fetchForeignCollection(ForeignCollection<T> collection) {
        if (collection == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(collection);
    }

    /**
     * Returns a list that a fetch method filled, and fails when it was never fetched.
     */
    protected static <T> T checkFetched(T fetched) {
        if (fetched == null) {
            throw new IllegalStateException("Related rows are not fetched yet; call the matching fetch method first");
        }
        return fetched;
    }
}
