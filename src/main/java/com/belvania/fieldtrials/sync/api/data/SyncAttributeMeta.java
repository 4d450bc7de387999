/*
 * An attribute meta as it arrives from the server, with unknown JSON fields ignored. save turns
 * one instance into an AttributeMeta row and writes it with createOrUpdate. The static
 * deletePreservingTrials removes local rows that are missing from the server's id list.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList;
import com.belvania.fieldtrials.backend.db.models.AttributeMeta;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncAttributeMeta implements SyncObject {
    public String id;
    public String dimension_meta_id;
    public String code;
    public String name;
    public int order;
    public int internal_order;
    public String type;
    /**
     * Read from JSON key choice_list_id; it may be null.
     */
    @JsonProperty("choice_list_id")
    public String choiceListId;

    /**
     * Prunes local attribute metas against the ids the server still lists, through the DAO's
     * DeletableByTrialEntity. SQLException escapes unchecked.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper db, List<String> remoteIds) {
        ((DeletableByTrialEntity) db.getDao(AttributeMeta.class)).deletePreservingTrials(remoteIds);
    }

    /**
     * code and choiceListId are left out of both equals and hashCode, so metas that differ only in
     * those fields compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncAttributeMeta that = (SyncAttributeMeta) o;
        return order == that.order && internal_order == that.internal_order && Objects.equals(id, that.id) && Objects.equals(dimension_meta_id, that.dimension_meta_id) && Objects.equals(name, that.name) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, dimension_meta_id, name, order, internal_order, type);
    }

    @SneakyThrows
    @Override
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        // A fresh row is built on every call. createOrUpdate then inserts it, or overwrites the
        // stored row with the same id.
        AttributeMeta attribute = new AttributeMeta();
        attribute.id = this.id;
        // The dimension meta is built from its id alone rather than loaded, and it serves only as
        // the foreign reference.
        attribute.dimensionMeta = new DimensionMeta(this.dimension_meta_id);
        attribute.code = this.code;
        attribute.name = this.name;
        attribute.order = this.order;
        attribute.internalOrder = this.internal_order;
        attribute.type = this.type;

        // A choice list is attached only when the server sent one; otherwise choiceList is left
        // unset on the new row.
        if (this.choiceListId != null) {
            AttributeChoiceList choiceList = new AttributeChoiceList();
            choiceList.id = this.choiceListId;
            attribute.choiceList = choiceList;
        }

        db.getDao(AttributeMeta.class).createOrUpdate(attribute);
    }

}
