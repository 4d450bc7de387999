/*
 * Stores all of Extra's columns plus a version number and a required source_id UUID in a separate
 * table.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

import com.belvania.fieldtrials.backend.db.dao.ExtraLogDao;

@DatabaseTable(daoClass = ExtraLogDao.class)
public class ExtraLog extends Extra {

    @DatabaseField
    public int version;

    @DatabaseField(canBeNull = false, columnName = "source_id")
    public UUID sourceId;
}
