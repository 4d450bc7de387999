/*
 * ORMLite entity for one value of a dimension, linked to its DimensionMeta through a foreign key
 * column. getDisplayName picks what to show from the anonymization settings it is given. Equality
 * and hashing cover the superclass state plus every persisted field declared here, and save
 * inserts or updates the row by id.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.Objects;

import java.util.Date;

import com.belvania.fieldtrials.backend.db.dao.DimensionDao;

@DatabaseTable(daoClass = DimensionDao.class)
public class Dimension extends AbstractDimension {

    public static final String CREATED_TIMESTAMP = "createdTimestamp";

    @DatabaseField(canBeNull = false)
    public String name;

    @DatabaseField(canBeNull = false)
    public String anonymizedCode;

    /**
     * Stored as text in this pattern, so timestamps keep millisecond precision and, with
     * four-digit years, sort correctly as strings.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    public Date createdTimestamp;

    @DatabaseField(defaultValue = "draft")
    public String state;

    /**
     * Column name for queries on the foreign key; ORMLite names a foreign column after the field
     * plus _id by default.
     */
    public static final String DIMENSION_META_ID = "dimensionMeta_id";

    @DatabaseField(foreign = true)
    public DimensionMeta dimensionMeta;


    public Dimension(String i) {
        id = i;
    }


    /**
     * Partial anonymization is checked first, so a meta that reports both returns the code. Full
     * anonymization shows a localized placeholder instead of the name, and a null meta throws
     * NullPointerException.
     */
    public String getDisplayName(DatasetDimensionMeta meta) {
        if (meta.isAnonymizedPartial()) {
            return anonymizedCode;
        }
        if (meta.isAnonymized()) {
            return FieldTrialsApplication.getAppContext().getString(R.string.anonymized);
        }
        return name;
    }

    public Dimension() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // Dimension.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Dimension otherDimension = (Dimension)o;
        return Objects.equals(name, otherDimension.name)
                && Objects.equals(anonymizedCode, otherDimension.anonymizedCode)
                && Objects.equals(createdTimestamp, otherDimension.createdTimestamp)
                && Objects.equals(dimensionMeta, otherDimension.dimensionMeta)
                && Objects.equals(state, otherDimension.state);
    }

    @Override
    public int hashCode() {

        return Objects.hash(super.hashCode(), name, anonymizedCode, createdTimestamp, dimensionMeta, state);
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper h) {
        Dao<Dimension, String> dao = h.getDao(Dimension.class);
        dao.createOrUpdate(this);
    }

    public DimensionMeta getDimensionMeta() {
        return dimensionMeta;
    }

    public void setDimensionMeta(DimensionMeta dimensionMeta) {
        this.dimensionMeta = dimensionMeta;
    }

    @Override
    public String toString() {
        return "Dimension{" +
                "name='" + name + '\'' +
                '}';
    }
}
