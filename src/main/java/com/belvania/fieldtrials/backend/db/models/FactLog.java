/*
 * Stores AbstractFact's columns with a version and a required source_id UUID. It extends
 * AbstractFact rather than Fact, so it has none of Fact's numbered URL or uploaded columns.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;

@DatabaseTable(daoClass = BaseFactDao.class)
public class FactLog extends AbstractFact {
    @DatabaseField
    public int version;

    @DatabaseField(canBeNull = false, columnName = "source_id")
    public UUID sourceId;
}
