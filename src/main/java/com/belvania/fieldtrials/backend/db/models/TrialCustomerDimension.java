/*
 * Link row pairing a Trial with a Dimension, written by Trial.save, which deletes a trial's rows
 * and reinserts its list. Equality compares the two referenced ids, so both trial and dimension
 * must be set.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

import com.belvania.fieldtrials.backend.db.dao.TrialCustomerDimensionDao;

@DatabaseTable(daoClass = TrialCustomerDimensionDao.class)
public class TrialCustomerDimension {
    /**
     * ORMLite's default column name for the foreign trial field, used by Trial.save in its delete
     * query.
     */
    public static final String TRIAL_ID = "trial_id";

    @DatabaseField(canBeNull = false, foreign = true)
    public Trial trial;
    @DatabaseField(canBeNull = false, foreign = true)
    public Dimension dimension;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrialCustomerDimension that = (TrialCustomerDimension) o;
        return Objects.equals(trial.id, that.trial.id) && Objects.equals(dimension.id, that.dimension.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trial, dimension);
    }
}
