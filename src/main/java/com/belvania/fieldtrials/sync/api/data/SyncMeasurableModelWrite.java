/*
 * Base for the sync form of measurable models. Jackson fills the fixed fields and routes every
 * other key to setAttributeValue, which keeps only dim_N, mes_N, mes_unit_N and mes_file_url_N
 * keys, with their values as strings. createEntity asks the subclass for an empty entity through
 * instantiate, copies the fixed fields, then hands each kept attribute to
 * DynamicValuesHelper.dynamicSet. save and saveAll both pass that entity to the subclass's upsert,
 * which chooses between insert and update.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.utils.JSONUtils;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.Treatment;
import com.belvania.fieldtrials.backend.db.models.Visit;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

import java.util.Objects;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/*
 * Abstract base class for the sync representation of measurable models
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SyncMeasurableModelWrite<T extends AbstractMeasurableModel> implements SyncObject {
    /**
     * Each pattern must match the whole key: a fixed prefix followed by one or more digits. mes_12
     * matches mesPattern but mes_unit_12 does not, and mes_ or mes_1a match no pattern.
     */
    private static final Pattern dimPattern = Pattern.compile("^dim_(\\d+)$");
    private static final Pattern mesPattern = Pattern.compile("^mes_(\\d+)$");
    private static final Pattern mesUnitPattern = Pattern.compile("^mes_unit_(\\d+)$");
    private static final Pattern mesFileURLPattern = Pattern.compile("^mes_file_url_(\\d+)$");

    // UUID of the model, held as a String
    public String id;
    public String dataset_id;
    public String reference_dim_id;
    public String history_id;
    public Double location_lat;
    public Double location_lon;
    public Double location_alt;
    public Double location_horizontal_accuracy;
    public Double location_vertical_accuracy;
    /**
     * Expected as UTC text with milliseconds and a literal Z suffix. valid_at reaches the entity
     * only through the location built in createEntity.
     */
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone="UTC")
    public Date valid_at;
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone="UTC")
    public Date timestamp;
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone="UTC")
    public Date created_timestamp;
    public String visit_id;
    public boolean deleted;
    public Integer treatment_id;
    /**
     * Kept out of Jackson's field mapping and filled only by setAttributeValue, with keys as
     * received and values held as strings.
     */
    @JsonIgnore
    public Map<String, String> attributeValues = new HashMap<>();

    /**
     * Builds and upserts each model in list order through its subclass's own upsert. An empty list
     * does nothing, and the MetaCache argument is not read.
     */
    public static<T extends AbstractMeasurableModel> void saveAll(List<SyncMeasurableModelWrite<T>> syncMeasurableModels,
                                                                  DatabaseOpenHelper databaseOpenHelper,
                                                                  MetaCache unused) {
        for (SyncMeasurableModelWrite<T> syncMeasurableModel : syncMeasurableModels) {
            syncMeasurableModel.upsert(databaseOpenHelper, syncMeasurableModel.createEntity());
        }
    }

    /**
     * id must be a valid UUID string: UUID.fromString throws IllegalArgumentException on a
     * malformed one and NullPointerException on null. A null history_id or visit_id maps to null.
     * A null treatment_id leaves treatment as instantiate set it.
     */
    public T createEntity() {
        T newEntity = instantiate();

        newEntity.id = UUID.fromString(id);
        newEntity.dataset = new Dataset(dataset_id);
        newEntity.referenceDimId = reference_dim_id;
        newEntity.historyId = (history_id == null) ? null : UUID.fromString(history_id);
        newEntity.setLocation(GeoJSONPoint.fromParts(location_lat, location_lon, location_alt,
                location_horizontal_accuracy, location_vertical_accuracy, valid_at));
        newEntity.timestamp = timestamp;
        newEntity.createdTimestamp = created_timestamp;
        newEntity.visit = (visit_id == null) ? null : new Visit(visit_id);
        newEntity.deleted = deleted;
        // Every entity built from sync data is marked synced, with no pending attribute changes.
        newEntity.state = "synced";
        newEntity.updatedAttributes = null;
        if (treatment_id != null) {
            // The integer id becomes the string id that Treatment takes, so 7 becomes "7".
            newEntity.treatment = new Treatment(treatment_id.toString());
        }

        // For each dim_{XX}, mes_{XX}, mes_unit_{XX} or mes_file_url_{XX} attribute,
        // set the corresponding dynamic attribute value of the entity
        for (Map.Entry<String, String> attributeEntry : attributeValues.entrySet()) {
            // Runs after the fixed fields, so dynamic values are applied last. HashMap gives no
            // fixed order over the keys.
            DynamicValuesHelper.dynamicSet(attributeEntry.getKey(), newEntity,
                    attributeEntry.getValue());
        }

        return newEntity;
    }

    /**
     * Compares the fixed fields and the attribute map, the same set that hashCode hashes. The
     * getClass check keeps writes of different subclasses apart even when their fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncMeasurableModelWrite<?> that = (SyncMeasurableModelWrite<?>) o;
        return deleted == that.deleted &&
                Objects.equals(id, that.id) &&
                Objects.equals(dataset_id, that.dataset_id) &&
                Objects.equals(reference_dim_id, that.reference_dim_id) &&
                Objects.equals(history_id, that.history_id) &&
                Objects.equals(location_lat, that.location_lat) &&
                Objects.equals(location_lon, that.location_lon) &&
                Objects.equals(location_alt, that.location_alt) &&
                Objects.equals(location_horizontal_accuracy,
                                that.location_horizontal_accuracy) &&
                Objects.equals(location_vertical_accuracy,
                                that.location_vertical_accuracy) &&
                Objects.equals(valid_at, that.valid_at) &&
                Objects.equals(timestamp, that.timestamp) &&
                Objects.equals(created_timestamp, that.created_timestamp) &&
                Objects.equals(visit_id, that.visit_id) &&
                Objects.equals(attributeValues, that.attributeValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, dataset_id, reference_dim_id, history_id, location_lat,
                location_lon, location_alt, location_horizontal_accuracy, location_vertical_accuracy, valid_at, timestamp,
                created_timestamp, visit_id, deleted, attributeValues);
    }

    /**
     * Follows the same path as one step of saveAll. The MetaCache argument is not read.
     */
    @Override
    public void save(DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        upsert(databaseOpenHelper, createEntity());
    }

    /**
     * Keys outside the four patterns are dropped without error. A String value is kept as is;
     * anything else becomes its JSON text, so 4.5 becomes "4.5" and [1,2] becomes "[1,2]". A
     * repeated key replaces the earlier value.
     */
    @JsonAnySetter
    public void setAttributeValue(String key, Object inputAttributeValue) {
        if (dimPattern.matcher(key).matches() ||
            mesPattern.matcher(key).matches() ||
            mesUnitPattern.matcher(key).matches() ||
            mesFileURLPattern.matcher(key).matches()) {
            try {
                String attributeValue = (inputAttributeValue instanceof String) ?
                        (String) inputAttributeValue : JSONUtils.mapper.writeValueAsString(inputAttributeValue);
                attributeValues.put(key, attributeValue);
            } catch (JsonProcessingException e) {
                // The checked Jackson exception is rethrown unchecked, so the any-setter keeps a
                // plain signature.
                throw new RuntimeException(e);
            }
        }
    }

    // Methods for derived classes to implement

    // Returns a new, empty entity instance
    abstract T instantiate();

    /**
     * Receives the fully built entity from createEntity and must write it. SyncFactWrite, for
     * example, looks it up by id and then creates or updates it.
     */
    abstract void upsert(DatabaseOpenHelper databaseOpenHelper, T measurableModel);
}
