/*
 * Turns local extra records into flat sync payloads that Jackson can write as JSON. fetch takes
 * the rows SyncStates.queryPreparing returns from the DAO for the given class and refreshes their
 * dataset and user in one pass. It then maps each row through a caller-supplied factory that ends
 * in the protected constructor. The constructor copies scalar fields at once. dynamicFields
 * instead reads the held extra's dataset each time the object is serialized, so that extra must
 * stay populated until it is written.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.SyncStates;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;

import java.util.Objects;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

import java.util.function.Function;

public class BaseSyncExtra<T extends Extra> {
    /**
     * Left out of the JSON. It is kept so dynamicFields can read its dataset during serialization,
     * and it is also compared in equals and hashCode.
     */
    @JsonIgnore
    public final T extra;

    public String id;
    public boolean deleted;
    public String dataset_id;
    public String reference_dim_id;
    /**
     * Written in UTC with milliseconds and a literal Z, whatever the device time zone is.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", shape = JsonFormat.Shape.STRING, timezone = "UTC")
    public Date timestamp;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", shape = JsonFormat.Shape.STRING, timezone = "UTC")
    public Date created_timestamp;
    public GeoJSONPoint location;
    public String user_email;
    public String file_name;
    public String comment;
    public String fact_id;
    public String fact_ranking_id;
    public String visit_id;
    public String measurement_meta_id;
    public String history_id;
    public List<String> updated_attrs;
    public Integer treatment_id;

    /**
     * extra.id, extra.dataset and extra.dimUser must be non-null, because they are dereferenced
     * without checks. A null fact, visit, brameTor, historyId or treatment becomes a null
     * field.
     */
    protected BaseSyncExtra(T extra) {
        this.extra = extra;
        this.id = extra.id.toString();
        this.deleted = extra.getDeleted();
        this.dataset_id = extra.dataset.id;
        this.reference_dim_id = extra.referenceDimId;
        this.timestamp = extra.timestamp;
        this.created_timestamp = extra.createdTimestamp;
        this.location = extra.getLocation();
        this.user_email = extra.dimUser.email;
        this.file_name = extra.getFileName();
        this.comment = extra.getComment();
        // The fact id goes through getId().toString(), so a missing fact gives null rather than a
        // failure.
        this.fact_id = extra.fact == null ? null : extra.fact.getId().toString();
        // Always null after construction; it is a public field, so a caller can assign it
        // afterwards.
        this.fact_ranking_id = null;
        this.visit_id = extra.visit == null ? null : extra.visit.id;
        this.measurement_meta_id = extra.brameTor == null ? null : extra.brameTor.id;
        this.history_id = extra.historyId != null ? extra.historyId.toString() : null;
        this.updated_attrs = extra.updatedAttributesList();
        // parseInt needs a numeric treatment id: "12" becomes 12, and a non-numeric id throws
        // NumberFormatException, which aborts construction and the whole fetch.
        this.treatment_id = extra.treatment != null ? Integer.parseInt(extra.treatment.getId()) : null;
    }

    protected static <T extends Extra, TS extends BaseSyncExtra<T>> List<TS> fetch(Class<T> clazz, DatabaseOpenHelper db, Function<T, TS> p) throws SQLException {
        // The raw BaseDao cast leaves the element type unchecked; the rows are assumed to be of
        // type T.
        List<T> extras = SyncStates.queryPreparing((BaseDao) db.getDao(clazz));
        List<TS> syncExtras = new ArrayList<>(extras.size());
        // Runs over the whole list before any conversion, because the constructor dereferences
        // extra.dataset and extra.dimUser.
        AbstractMeasurableModel.refreshDatasetAndUser(extras);
        for (T extra : extras) {
            // If the factory throws, fetch stops and returns nothing.
            syncExtras.add(p.apply(extra));
        }

        return syncExtras;
    }

    /**
     * Jackson merges these entries into the object as top-level properties, one per dimension meta
     * of the dataset. For example, dimension meta id 7 gives the key "dim_7". The map is rebuilt
     * on every call, and its order is unspecified.
     */
    @JsonAnyGetter
    public Map<String, Object> dynamicFields() {
        Map<String, Object> dynamicFields = new HashMap<>();
        for (DatasetDimensionMeta datasetDimensionMeta : extra.dataset.getDatasetDimensionMetas()) {
            dynamicFields.put(String.format("dim_%s", datasetDimensionMeta.dimensionMeta.id),
                    extra.getDimensionForSync(datasetDimensionMeta));
        }
        return dynamicFields;
    }

    /**
     * getClass() equality keeps subclasses unequal to each other. treatment_id is left out of both
     * equals and hashCode, so instances that differ only in treatment stay equal and stay
     * consistent with each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseSyncExtra<?> that = (BaseSyncExtra<?>) o;
        return deleted == that.deleted && Objects.equals(id, that.id) && Objects.equals(dataset_id, that.dataset_id) && Objects.equals(reference_dim_id, that.reference_dim_id) && Objects.equals(timestamp, that.timestamp) && Objects.equals(created_timestamp, that.created_timestamp) && Objects.equals(location, that.location) && Objects.equals(user_email, that.user_email) && Objects.equals(file_name, that.file_name) && Objects.equals(comment, that.comment) && Objects.equals(fact_id, that.fact_id) && Objects.equals(fact_ranking_id, that.fact_ranking_id) && Objects.equals(visit_id, that.visit_id) && Objects.equals(measurement_meta_id, that.measurement_meta_id) && Objects.equals(history_id, that.history_id) && Objects.equals(updated_attrs, that.updated_attrs) && Objects.equals(extra, that.extra);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, deleted, dataset_id, reference_dim_id, timestamp, created_timestamp, location, user_email, file_name, comment, fact_id, fact_ranking_id, visit_id, measurement_meta_id, history_id, updated_attrs, extra);
    }
}
