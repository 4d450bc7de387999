/*
 * Link row tying a Trial to a Customer. Both foreign columns are required and hold only ids, and
 * Trial.save deletes and recreates these rows.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

@DatabaseTable(daoClass = BaseDao.class)
public class TrialCustomer {

    @DatabaseField(canBeNull = false, foreign = true)
    public Trial trial;
    @DatabaseField(canBeNull = false, foreign = true)
    public Customer customer;

    public TrialCustomer() {
    }
}
