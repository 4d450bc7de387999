package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

import com.belvania.fieldtrials.backend.db.dao.MMLimitToDao;

@DatabaseTable(daoClass = MMLimitToDao.class)
public class MMLimitTo {

	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
	public BrameTor brameTor;

	/**
	 * Column names ORMLite uses for the two foreign keys.
	 */
	public static final String MEASUREMENT_META_ID = "brameTor_id";

	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
	public Dimension dimension;

	public static final String DIMENSION_ID = "dimension_id";

	@DatabaseField()
	public int order;

	/**
	 * Compares the referenced rows by id only, so brameTor and dimension must both be
	 * non-null on both sides.
	 */
	@Override
	public boolean equals(Object o) {
		// self check
		if (this == o)
			return true;
		// null check
		if (o == null)
			return false;
		// type check and cast
		if (getClass() != o.getClass())
			return false;
		MMLimitTo mmLimitTo = (MMLimitTo) o;
		// field comparison
		return order == mmLimitTo.order && Objects.equals(brameTor.id, mmLimitTo.brameTor.id) &&
				Objects.equals(dimension.id, mmLimitTo.dimension.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(brameTor, dimension, order);
	}

}
