/*
 * Holds a dimension from sync JSON and saves it as a local Dimension row with its attribute
 * values. Plain fields bind by name. Every other JSON property reaches setAttributeValue, which
 * reads only the attributes array and flattens it into attributeValues, keyed by attribute meta
 * id. save then looks up each AttributeMeta through the MetaCache, and createDimension applies the
 * pairs to a Dimension marked synced before it is upserted.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.messages.android.Logger;
import app.sync.core.MetaCache;

import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.AttributeMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;

import lombok.SneakyThrows;

public class SyncDimension implements SyncObject {
    public String id;
    public String dimension_meta_id;
    public String name;
    public String anonymized_code;
    /**
     * Parsed and written as a UTC string with milliseconds and a literal Z.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
    public Date created_timestamp;

    @JsonIgnore // Attribute meta data cannot be parsed by standard parser, instead we manually parse them by this guy
    public Map<Integer, Object> attributeValues = new HashMap<>();

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        Dao<Dimension, String> dao = helper.getDao(Dimension.class);

        List<Pair<AttributeMeta, Object>> attrMetas = new ArrayList<>();
        // we put attribute metas and values inside a list for dimension creation method
        for (Map.Entry<Integer, Object> entry : attributeValues.entrySet()) {
            // The key is unboxed to an int and turned back into a string for the cache lookup, so
            // 7 becomes "7".
            int attribute_meta_id = (entry.getKey());
            AttributeMeta attributeMeta = metaCache.getAttributeMeta(helper, String.valueOf(attribute_meta_id));
            // Values filled by setAttributeValue are strings such as "4" or "[1, 2]".
            attrMetas.add(new Pair(attributeMeta, entry.getValue()));
        }

        Dimension dimension = createDimension(attrMetas);
        // createOrUpdate keys on the id, so a dimension the server sends again replaces the stored
        // one instead of failing.
        dao.createOrUpdate(dimension);
    }

    /**
     * 'attrValues' is a list of attribute metas with their values: AttributeMeta-->Value pair
     */
    private Dimension createDimension(List<Pair<AttributeMeta, Object>> attrValues) {
        Dimension d = new Dimension();
        d.id = this.id;
        d.dimensionMeta = new DimensionMeta(this.dimension_meta_id);
        d.name = this.name;
        // A missing anonymized code is stored as an empty string rather than null.
        if (this.anonymized_code == null)
            d.anonymizedCode = "";
        else
            d.anonymizedCode = this.anonymized_code;
        d.createdTimestamp = this.created_timestamp;
        // Save attribute metas and values to local database
        d.state = "synced";
        for (Pair<AttributeMeta, Object> value : attrValues) {
            // Pairs are applied in the HashMap iteration order of attributeValues, which has no
            // defined sequence.
            d.setAttrFromSync(value.first, value.second);
        }
        return d;
    }

    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper helper, List<String> pruneTrialIds) {
        Dao<Dimension, String> dao = helper.getDao(Dimension.class);
        ((DeletableByTrialEntity) dao).deletePreservingTrials(pruneTrialIds);
    }

    /**
     * No-argument constructor that Jackson uses before setting fields and calling the any-setter.
     */
    public SyncDimension() {
    }

    /**
     * Receives each JSON property that has no matching field; every name except attributes is
     * dropped without notice.
     */
    @JsonAnySetter
    public void setAttributeValue(String attrName, Object value) {
        if (attrName.equals("attributes")){
            try{
                // Expects attributes to be an array of objects, which Jackson hands over as
                // ArrayList and LinkedHashMap. Any other shape fails the cast and lands in the
                // catch.
                List<LinkedHashMap> attributeMetaIdAndValuesArrayList = (ArrayList) value;
                for (LinkedHashMap attributeMetaIdAndValues : attributeMetaIdAndValuesArrayList){
                    Integer attributeMetaId = null;
                    String attributeValues = null;
                    Set<Map.Entry<String, Object>> entrySet = attributeMetaIdAndValues.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet){
                        // Any key starting with value carries the value, and every other key is
                        // read as the Integer meta id. For example, {"attribute_meta_id": 7,
                        // "value": [1, 2]} stores 7 -> "[1, 2]".
                        if (entry.getKey().startsWith("value")){
                            if (entry.getValue() instanceof List){
                                List values = (List) entry.getValue();
                                StringBuilder valuesList = new StringBuilder("[");
                                for (int i = 0; i < values.size(); i++){
                                    valuesList.append(values.get(i));
                                    if (i < values.size() - 1)
                                        valuesList.append(", ");
                                }
                                valuesList.append("]");
                                attributeValues = valuesList.toString();
                            } else {
                                // A JSON null here makes toString throw. The catch logs it, and
                                // parsing of the remaining entries stops.
                                attributeValues = entry.getValue().toString();
                            }
                        } else {
                            // A non-integer id, such as a string, throws ClassCastException into
                            // the same catch.
                            attributeMetaId = (Integer) entry.getValue();
                        }
                    }
                    // Entries lacking either part are skipped, and a repeated meta id overwrites
                    // the earlier value.
                    if (attributeMetaId != null && attributeValues != null)
                        this.attributeValues.put(attributeMetaId, attributeValues);
                }
            } catch (Exception e){
                Logger.error("sync_dimension", "dimension_parse_error", e);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncDimension that = (SyncDimension) o;
        return Objects.equals(id, that.id) && Objects.equals(dimension_meta_id, that.dimension_meta_id) && Objects.equals(name, that.name) && Objects.equals(anonymized_code, that.anonymized_code) && Objects.equals(created_timestamp, that.created_timestamp) && Objects.equals(attributeValues, that.attributeValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, dimension_meta_id, name, anonymized_code, created_timestamp, attributeValues);
    }
}
