/*
 * Keeps logged copies of visits in their own table, holding every Visit column plus a required
 * source_id and a version number.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import com.belvania.fieldtrials.backend.db.dao.VisitLogDao;

@DatabaseTable(daoClass = VisitLogDao.class)
public class VisitLog extends Visit {

    @DatabaseField(canBeNull = false, columnName = "source_id")
    public String sourceId;
    @DatabaseField
    public int version;

    public VisitLog() {
    }
}
