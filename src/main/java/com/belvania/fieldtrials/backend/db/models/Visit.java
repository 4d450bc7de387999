/*
 * Maps one visit under a scheduled visit, keyed by a string id, with its state, day, timestamps,
 * and deleted and completion flags. The constants name the columns for queries, and save inserts
 * or updates the row.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.Date;
import java.util.UUID;

import com.belvania.fieldtrials.backend.db.dao.VisitDao;

@DatabaseTable(daoClass = VisitDao.class)
public class Visit {

    /**
     * The scheduledVisit_id and site_id names are ORMLite's default column names for the two
     * foreign fields.
     */
    public static final String SCHEDULED_VISIT_ID = "scheduledVisit_id";
    public static final String SITE_ID = "site_id";
    public static final String ID = "_id";
    public static final String HISTORY_ID = "historyId";
    public static final String STATE = "state";
    public static final String DATE = "date";
    public static final String TIMESTAMP = "timestamp";
    public static final String CREATED_TIMESTAMP = "createdTimestamp";
    public static final String DELETED = "deleted";
    public static final String MARKED_COMPLETED = "markedCompleted";

    @DatabaseField(id = true, columnName = ID)
    public String id;
    @DatabaseField
    public UUID historyId;
    @DatabaseField(dataType = DataType.DATE, format = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    public Date timestamp;
    /**
     * The column definition defaults state to "draft", as markedCompleted defaults to false.
     */
    @DatabaseField(defaultValue = "draft")
    public String state;
    @DatabaseField(canBeNull = false, foreign = true)
    public ScheduledVisit scheduledVisit;
    /**
     * date keeps only the day, while timestamp and createdTimestamp use full DATE columns.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    public Date date;
    @DatabaseField(dataType = DataType.DATE, format = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    public Date createdTimestamp;
    @DatabaseField
    public boolean deleted;
    @DatabaseField(defaultValue = "false")
    public boolean markedCompleted;
    @DatabaseField(foreign = true)
    public Dimension site;

    public Visit() {
    }

    public Visit(String id) {
        this.id = id;
    }

    /**
     * Save visit in database
     */
    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        // createOrUpdate chooses between insert and update by looking up the row with this id.
        helper.getDao(Visit.class).createOrUpdate(this);
    }
}
