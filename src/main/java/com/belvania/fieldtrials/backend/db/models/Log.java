/*
 * Maps a log row: ORMLite generates the UUID id, the required timestamp is stored as zone-less
 * text, and event and params may be null.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

import app.db.dao.LogDao;

@DatabaseTable(daoClass = LogDao.class)
public class Log {
	@DatabaseField(generatedId = true)
	public UUID id;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd'T'HH:mm:ss.SSS")
	public Date timestamp;

	@DatabaseField(canBeNull = true)
	public String event;

	@DatabaseField(canBeNull = true)
	public String params;

}
