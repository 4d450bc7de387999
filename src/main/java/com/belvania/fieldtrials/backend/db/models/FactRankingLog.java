/*
 * Extends the ranking fact with a required source_id column and an int version, which reads 0 when
 * never set.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;

@DatabaseTable(daoClass = BaseFactDao.class)
public class FactRankingLog extends FactRanking {

	@DatabaseField(canBeNull = false, columnName = "source_id")
	public UUID sourceId;

	@DatabaseField
	public int version;

}
