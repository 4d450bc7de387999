/*
 * Maps a feedback row holding a message, a sender email and a state, with a UUID id that ORMLite
 * generates on insert.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

@DatabaseTable(daoClass = BaseDao.class)
public class Feedback {

	public static final String CREATED_TIMESTAMP = "createdTimestamp";

	@DatabaseField(generatedId = true)
	public UUID id;

	/**
	 * Stored as text in this pattern, which has no zone, so the value is formatted in the device's
	 * default time zone.
	 */
	@DatabaseField(canBeNull = false, format = "yyyy-MM-dd'T'HH:mm:ss.SSS", dataType = DataType.DATE_STRING)
	public Date createdTimestamp;

	@DatabaseField
	public String message;

	@DatabaseField(defaultValue = "draft")
	public String state;

	@DatabaseField
	public String userEmail;

}
