/*
 * Base for fact sync payloads, built by reflection rather than through a constructor. fetch and
 * fetchForTrial differ only in how they query facts: the rows from SyncStates.queryPreparing, or
 * the DAO's per-trial query. Both refresh dataset and user for the list, create each subclass
 * instance with its no-arg constructor, and then call init to copy the fact's fields. At
 * serialization, dynamicFields adds per-dataset dimension and measurement entries read from the
 * held fact.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.SyncStates;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.AbstractFact;
import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.BrameTor;

import java.util.Objects;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;

public abstract class BaseSyncFact<T extends AbstractFact> {
    /**
     * Not final, because it is assigned in init rather than in a constructor. It is left out of
     * the JSON.
     */
    @JsonIgnore
    public T fact;
    public String id;
    public boolean deleted;
    public String dataset_id;
    // dim_XXX fields are in dynamic fields
    public String reference_dim_id;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", shape = JsonFormat.Shape.STRING, timezone = "UTC")
    public Date timestamp;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", shape = JsonFormat.Shape.STRING, timezone = "UTC")
    public Date created_timestamp;
    public GeoJSONPoint location;
    public String user_email;
    public String visit_id;
    public String history_id;
    public List<String> updated_attrs;
    public Integer treatment_id;

    @JsonIgnore
    private DatabaseOpenHelper db;

    /**
     * fetch and fetchForTrial need this because they use Class.newInstance. Every field stays null
     * until init runs, and a subclass needs its own accessible no-arg constructor.
     */
    public BaseSyncFact() {
    }

    /**
     * Must run before serialization, because dynamicFields dereferences fact.dataset. Here
     * dimUser, visit, historyId and treatment may be null, but fact.id and fact.dataset may not.
     */
    public void init(DatabaseOpenHelper db, T fact) {
        this.db = db;
        this.fact = fact;

        // Copy essential data
        this.id = fact.id.toString();
        this.deleted = fact.getDeleted();
        this.dataset_id = fact.dataset.id;
        this.reference_dim_id = fact.referenceDimId;
        this.timestamp = fact.timestamp;
        this.created_timestamp = fact.createdTimestamp;
        this.location = fact.getLocation();
        this.user_email = fact.dimUser != null ? fact.dimUser.email : null;
        // Unlike extras, the visit id is passed through toString().
        this.visit_id = fact.visit != null ? fact.visit.id.toString() : null;
        this.history_id = fact.historyId != null ? fact.historyId.toString() : null;
        this.updated_attrs = fact.updatedAttributesList();
        // A non-numeric treatment id throws NumberFormatException here, which ends the surrounding
        // fetch.
        this.treatment_id = fact.treatment != null ? Integer.parseInt(fact.treatment.getId()) : null;
    }

    protected static <T extends AbstractFact, TS extends BaseSyncFact<T>> List<TS> fetch(Class<TS> synClazz, Class<T> factClazz, DatabaseOpenHelper db) throws SQLException {
        // The raw BaseFactDao cast is unchecked; the rows are assumed to be of type T.
        List<T> facts = SyncStates.queryPreparing((BaseFactDao) db.getDao(factClazz));
        List<TS> syncFacts = new ArrayList<>(facts.size());
        // Done for the whole list before any init call, because init reads fact.dataset.id and
        // fact.dimUser.
        AbstractMeasurableModel.refreshDatasetAndUser(facts);
        for (T fact : facts) {
            TS syncFact;
            try {
                // Any reflective failure, such as an abstract class, a missing no-arg constructor
                // or an exception thrown by that constructor, is wrapped in an unchecked
                // RuntimeException.
                syncFact = synClazz.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            syncFact.init(db, fact);

            syncFacts.add(syncFact);
        }

        return syncFacts;
    }

    protected static <T extends AbstractFact, TS extends BaseSyncFact<T>> List<TS> fetchForTrial(Class<TS> synClazz, Class<T> factClazz, DatabaseOpenHelper db, String trialExternalId) throws SQLException {
        // The same conversion as fetch, but the source rows come from the DAO's query for one
        // trial external id.
        List<T> facts = ((BaseFactDao) db.getDao(factClazz)).fetchForTrial(trialExternalId);
        List<TS> syncFacts = new ArrayList<>(facts.size());
        AbstractMeasurableModel.refreshDatasetAndUser(facts);
        for (T fact : facts) {
            TS syncFact;
            try {
                syncFact = synClazz.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            syncFact.init(db, fact);

            syncFacts.add(syncFact);
        }

        return syncFacts;
    }

    @JsonAnyGetter
    public Map<String, Object> dynamicFields() {
        Map<String, Object> dynamicFields = new HashMap<>();
        for (DatasetDimensionMeta datasetDimensionMeta : fact.dataset.getDatasetDimensionMetas()) {
            dynamicFields.put(String.format("dim_%s", datasetDimensionMeta.dimensionMeta.id),
                    fact.getDimensionForSync(datasetDimensionMeta));
        }
        // Derived measurement metas are skipped. Each other one adds two keys: for example, id m1
        // gives "mes_m1" for the value and "mes_unit_m1" for its unit.
        for (BrameTor brameTor : fact.dataset.getMeasurementMetas()) {
            if (brameTor.derived)
                continue;
            dynamicFields.put(String.format("mes_%s", brameTor.id), fact.getMeasurementForSync(brameTor));
            dynamicFields.put(String.format("mes_unit_%s", brameTor.id), fact.getMeasurementUnitForSync(brameTor));
        }
        return dynamicFields;
    }

    /**
     * Compares the held fact and the db helper but not treatment_id; hashCode uses the same set of
     * fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseSyncFact<?> that = (BaseSyncFact<?>) o;
        return deleted == that.deleted && Objects.equals(id, that.id) && Objects.equals(dataset_id, that.dataset_id) && Objects.equals(reference_dim_id, that.reference_dim_id) && Objects.equals(timestamp, that.timestamp) && Objects.equals(created_timestamp, that.created_timestamp) && Objects.equals(location, that.location) && Objects.equals(user_email, that.user_email) && Objects.equals(visit_id, that.visit_id) && Objects.equals(history_id, that.history_id) && Objects.equals(updated_attrs, that.updated_attrs) && Objects.equals(fact, that.fact) && Objects.equals(db, that.db);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, deleted, dataset_id, reference_dim_id, timestamp, created_timestamp, location, user_email, visit_id, history_id, updated_attrs, fact, db);
    }
}
