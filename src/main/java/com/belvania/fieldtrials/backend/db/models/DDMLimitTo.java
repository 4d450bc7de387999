/*
 * One row limiting a dataset dimension meta to a specific dimension, with an optional display-name
 * override and an optional flag. Both links are required and stored as foreign ids without
 * auto-refresh. In the table, nameOverride defaults to an empty string and optional to false.
 * equals compares the ids of the linked objects, not the objects themselves.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

import com.belvania.fieldtrials.backend.db.dao.DDMLimitToDao;

@DatabaseTable(daoClass = DDMLimitToDao.class)
public class DDMLimitTo extends AbstractModelWithId {
    /**
     * Column names for dao queries; the first two are the OrmLite foreign-key columns of the two
     * links.
     */
    public static final String DDM_ID = "datasetDimensionMeta_id";
    public static final String DIMENSION_ID = "dimension_id";
    public static final String NAME_OVERRIDE = "nameOverride";
    public static final String OPTIONAL = "optional";

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    public DatasetDimensionMeta datasetDimensionMeta;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    public Dimension dimension;

    @DatabaseField(defaultValue = "")
    public String nameOverride;
    @DatabaseField(defaultValue = "false")
    public boolean optional = false;

    public DDMLimitTo() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        DDMLimitTo that = (DDMLimitTo) obj;
        // Both links must be non-null on both sides, or reading their ids throws
        // NullPointerException.
        return Objects.equals(this.id, that.id)
                && this.optional == that.optional
                && Objects.equals(this.datasetDimensionMeta.id, that.datasetDimensionMeta.id)
                && Objects.equals(this.dimension.id, that.dimension.id)
                && Objects.equals(this.nameOverride, that.nameOverride);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, datasetDimensionMeta, dimension, optional, nameOverride);
    }

    public DDMLimitTo(String id) {
        this.id = id;
    }

}
