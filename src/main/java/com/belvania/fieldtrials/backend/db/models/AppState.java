package com.belvania.fieldtrials.backend.db.models;

import com.belvania.fieldtrials.backend.db.dao.AppStateDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Table of app-wide state. The version fields may be null, and the two primitive flags start as
 * false.
 */
@DatabaseTable(daoClass = AppStateDao.class)
public class AppState {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(canBeNull = true)
    public Integer minVersion;
    @DatabaseField(canBeNull = true)
    public Integer minRequiredVersion;
    @DatabaseField(canBeNull = false)
    public boolean capturingPicture;
    @DatabaseField(canBeNull = false)
    public boolean syncNeedFileDownload;
}
