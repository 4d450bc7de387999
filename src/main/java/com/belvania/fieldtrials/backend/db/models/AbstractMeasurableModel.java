/*
 * Base for ORMLite rows tied to a user, treatment and visit. The state column tracks a lifecycle
 * of draft, committed and synced, and an in-memory needsSave flag marks pending saves. Setters
 * collect changed server attribute names in an in-memory set. markNeedsSync folds that set into
 * the persisted JSON list in updatedAttributes, stamps a fresh historyId and moves non-draft rows
 * to committed. refreshDatasetAndUser bulk-loads related datasets and users, so that models
 * sharing one reuse a single refreshed instance.
 */
package com.belvania.fieldtrials.backend.db.models;

import app.messages.android.ChangeReasonLogs;
import com.belvania.fieldtrials.utils.JSONUtils;
import com.belvania.fieldtrials.utils.ObjectUtils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractMeasurableModel extends AbstractModelWithDimensions<UUID> {
    
    /**
     * Column names for building queries. ORMLite names a foreign field's column by appending _id,
     * so the treatment field is stored as treatment_id.
     */
    public static final String DATASET_ID = "dataset_id";
    public static final String TREATMENT_ID = "treatment_id";
    public static final String VISIT_ID = "visit_id";
    public static final String HISTORY_ID = "historyId";
    public static final String DELETED = "deleted";
    public static final String UPDATED_ATTRIBUTES = "updatedAttributes";
    public static final String TIMESTAMP = "timestamp";

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = "_id")
    public UUID id;
    @DatabaseField(defaultValue = "draft") public String state;
    @DatabaseField(foreign = true, foreignAutoRefresh = false) public User dimUser;
    @DatabaseField(foreign = true) public Treatment treatment;
    @DatabaseField(foreign = true) public Visit visit;
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    public Date createdTimestamp;
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    public Date timestamp;
    @DatabaseField public UUID historyId;
    @DatabaseField(canBeNull = false, defaultValue = "false")
    public boolean deleted;
    @DatabaseField
    private String location;
    @DatabaseField
    public String updatedAttributes;
    
    /**
     * Not a database column, so a freshly loaded row starts with needsSave false. Only setDeleted
     * and setFreeDimension raise it.
     */
    public boolean needsSave = false;

    /**
     * Guarded by synchronizing on itself. It holds the names changed since the last markNeedsSync,
     * and duplicates collapse because it is a set.
     */
    private final Set<String> updatedAttributesSet = new HashSet<>();

    public static <T extends AbstractMeasurableModel> void refreshDatasetAndUser(List<T> models) throws SQLException {
        Map datasetsById = new HashMap();
        Map usersById = new HashMap();

        // The first model seen with a given dataset id triggers the refresh and the child fetches.
        // Later models with the same id receive the cached instance, so three models on one
        // dataset cause a single refresh.
        for (T model : models) {
            Dataset dataset = (Dataset) datasetsById.get(model.dataset.id);
            if (dataset == null) {
                ChangeReasonLogs.datasetDao.refresh(model.dataset);
                model.dataset.fetchDatasetDimensionMetas();
                model.dataset.fetchTraitLimits();
                model.dataset.fetchMeasurementMetas();

                for (DatasetDimensionMeta meta : model.dataset.getDatasetDimensionMetas()) {
                    ChangeReasonLogs.dimensionMetaDao.refresh(meta.dimensionMeta);
                }

                datasetsById.put(model.dataset.id, model.dataset);
            } else {
                model.dataset = dataset;
            }

            // A user is optional: null users are skipped, and the rest are cached by id in the
            // same way as datasets.
            if (model.dimUser != null) {
                User user = (User) usersById.get(model.dimUser.id);
                if (user == null) {
                    ChangeReasonLogs.userDao.refresh(model.dimUser);
                    usersById.put(model.dimUser.id, model.dimUser);
                } else {
                    model.dimUser = user;
                }
            }
        }
    }
    
    public abstract boolean isEmpty();

    public void forceNeedsSync() {
        if (!"draft".equals(this.state)) {
            this.state = "committed";
        }
    }

    public boolean getDeleted() {
        return this.deleted;
    }

    public GeoJSONPoint getLocation() {
        return GeoJSONPoint.parse(this.location);
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public boolean isSaved() {
        // True only when no save is pending, and a draft counts as saved only if it is not empty.
        // An empty draft therefore returns false.
        return !this.needsSave && (!"draft".equals(this.state) || !this.isEmpty());
    }

    public boolean isSynced() {
        return "synced".equals(this.state);
    }
    
    void markAttributeChanged(String attributeName) {
        synchronized(this.updatedAttributesSet) {
            this.updatedAttributesSet.add(attributeName);
        }
    }
    
    public void markNeedsSync() {
        synchronized(this.updatedAttributesSet) {
            // Merges the names already persisted with the new ones, so repeated calls accumulate
            // rather than overwrite. The order of the JSON array follows HashSet iteration and is
            // not stable.
            this.updatedAttributesSet.addAll(this.updatedAttributesList());

            try {
                this.updatedAttributes = JSONUtils.mapper.writeValueAsString(new ArrayList(this.updatedAttributesSet));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }

            this.updatedAttributesSet.clear();
        }

        // Each call issues a new random historyId, even when no attribute changed. Drafts keep
        // their state.
        this.historyId = UUID.randomUUID();
        if (!"draft".equals(this.state)) {
            this.state = "committed";
        }
    }
    
    public void setDeleted() {
        if (!this.deleted) {
            this.deleted = true;
            this.needsSave = true;
        }
    }

    public void setFreeDimension(DynamicValuesHelper.Descriptor descriptor, Object value) {
        // An equal value is a no-op, so setting the same value twice neither marks the attribute
        // nor requests a save.
        if (!ObjectUtils.equal(this.getDimension(descriptor), value)) {
            this.markAttributeChanged(dimDynamicValuesHelper.getServerAttrName(descriptor));
            super.setDimension(descriptor, value);
            this.needsSave = true;
        }

    }

    public void setLocation(GeoJSONPoint point) {
        this.location = point == null ? null : point.toString();
    }

    public void setUser(User dimUser) {
        this.dimUser = dimUser;
    }

    public List<String> updatedAttributesList() {
        // Null or empty text yields a fresh, empty, mutable list. Malformed JSON is rethrown as an
        // unchecked RuntimeException.
        if (TextUtils.isEmpty(this.updatedAttributes)) {
            return new ArrayList();
        } else {
            try {
                return (List) JSONUtils.mapper.readValue(this.updatedAttributes, JSONUtils.mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
}
