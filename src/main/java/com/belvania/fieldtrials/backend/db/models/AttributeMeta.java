/*
 * Persists one attribute definition through OrmLite: its type, name, code and two orderings, plus
 * optional links to a dimension meta and a choice list. Those links are stored as ids only and are
 * not loaded with the row. As a DynamicValuesHelper.Descriptor it reports internalOrder as its
 * order, its own id as the server suffix and its stored type string. save inserts the row, or
 * updates it when the id already exists.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

import com.belvania.fieldtrials.backend.db.dao.AttributeMetaDao;

@DatabaseTable(daoClass = AttributeMetaDao.class)
public class AttributeMeta extends AbstractModelWithId implements DynamicValuesHelper.Descriptor {
    /**
     * These match the column names OrmLite derives for the dimensionMeta and choiceList links,
     * which is the field name plus _id.
     */
    public static final String DIMENSION_META_ID = "dimensionMeta_id";
    public static final String CHOICE_LIST_ID = "choiceList_id";

    @DatabaseField(canBeNull = false)
    public String type;
    @DatabaseField(canBeNull = false)
    public String name;
    @DatabaseField
    public int order;
    @DatabaseField
    public int internalOrder;
    @DatabaseField(canBeNull = false)
    public String code;
    /**
     * Because foreignAutoRefresh is false, a loaded row holds a DimensionMeta with only its id
     * set; its other fields stay null until it is refreshed.
     */
    @DatabaseField (foreign = true, foreignAutoRefresh = false)
    public DimensionMeta dimensionMeta;
    @DatabaseField (foreign = true, foreignAutoRefresh = false)
    public AttributeChoiceList choiceList;

    public AttributeMeta() {
    }

    public DimensionMeta getDimensionMeta() {
        return dimensionMeta;
    }

    @Override
    public int getOrder() {
        return internalOrder;
    }

    @Override
    public String getServerSuffix() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper helper) {
        helper.getDao(AttributeMeta.class).createOrUpdate(this);
    }

    public void setDimensionMeta(DimensionMeta dimensionMeta) {
        this.dimensionMeta = dimensionMeta;
    }
}
