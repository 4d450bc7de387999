/*
 * Loads BrameTor rows' related objects in place, so callers get populated measurement metadata
 * from a few batched queries. fetchMeasurementMetas takes a dataset's metas, bulk-loads their
 * measurement types, choices, dimension metas, limiting dimensions, pictures and units, then
 * attaches them object by object. fetchUnits does the same for units alone, and
 * internalOrderByDatasetAndNotDerived reads internal orders with raw SQL. The fetch methods change
 * the passed objects rather than returning new ones.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.MMLimitTo;
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.MeasurementType;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.DatabaseUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrameTorDao extends DatasetLinkedEntityDao<BrameTor> {

	public BrameTorDao(ConnectionSource ds, Class<BrameTor> daoClass)
			throws SQLException {
		super(ds, daoClass);
	}

	/**
	 * Related rows are all loaded before any are attached, so each meta and choice ends up
	 * pointing at one shared instance per measurement type.
	 */
	public void fetchMeasurementMetas(Dataset dataset) throws SQLException {
		List<BrameTor> measurementMetas = dataset.fetchMeasurementMetas();

		/*
		 * Collects the measurement types involved
		 */
		List<String> measurementTypeIds = new ArrayList<String>();
		for (BrameTor brameTor : measurementMetas) {
			// Only choice-type metas need their type's choices, and their type ids drive both
			// queries below.
			if (BrameTorType.Companion.isChoiceType(brameTor.type)) {
				measurementTypeIds.add(brameTor.getMeasurementType().id);
			}
		}

		/*
		 * Gets involved measurement types and their respective choices
		 */
		// Measurement Types
		QueryBuilder<MeasurementType, String> qbmt = Dao.measurementType
				.queryBuilder();
		Where<MeasurementType, String> wmt = qbmt.where();
		wmt.in("_id", measurementTypeIds);
		Map<String, MeasurementType> measurementTypes = DatabaseUtils.toIdMap(qbmt.query());
		
		// Measurement Choices
		QueryBuilder<MeasurementChoice, String> qbmc = Dao.measurementChoice
				.queryBuilder();
		qbmc.orderBy("value", true);
		Where<MeasurementChoice, String> wmc = qbmc.where();
		wmc.in("measurementType_id", measurementTypeIds);
		List<MeasurementChoice> choices = qbmc.query();
		
		// Groups choices by type id, and the value sort of the query carries over into each list.
		// Example: values 3 and 1 for type A come back as 1, 3 and are stored as A → [1, 3].
		Map<String, List<MeasurementChoice>> measurementChoices = new HashMap<String, List<MeasurementChoice>>();
		for (MeasurementChoice choice : choices) {
			String measTypeId = choice.getMeasurementType().id;
			
			
		    if (!measurementChoices.containsKey(measTypeId)) {
				measurementChoices.put(measTypeId, new ArrayList<MeasurementChoice>());
			}
		    
		    measurementChoices.get(measTypeId).add(choice);
		}
		
		/*
		 * Prepares the DimensionMetas
		 */
		Iterable<BrameTor> entityTypes = Iterables.filter(measurementMetas,
				(mm) -> BrameTorType.Companion.isEntityType(mm.type));
		// Maps.uniqueIndex keys the loaded dimension metas by id; entityTypes is a lazy Guava
		// view, so each loop below applies the filter to measurementMetas again.
		Map<String, DimensionMeta> dimensionMetas = Maps.uniqueIndex(Dao.dm.queryBuilder().where().
						in("_id", Iterables.transform(entityTypes, (mm) -> mm.dimensionMeta.getId()))
						.query(),
				(dimensionMeta -> dimensionMeta.id));

		for (BrameTor mm: entityTypes) {
			// Swaps the id-only dimension meta for the fully loaded row.
			mm.dimensionMeta = dimensionMetas.get(mm.dimensionMeta.getId());
		}

		/*
		 * Gets dimensions limiters
		 */
		DimensionDao dao = (DimensionDao)getDao(Dimension.class);
		for (BrameTor mm: entityTypes) {

			QueryBuilder<MMLimitTo, String> qb = Dao.mmLimitTo.queryBuilder();
			qb.where().eq("brameTor_id", mm.getId());
			// Joins Dimension through this meta's MMLimitTo rows, so only the dimensions it is
			// limited to are kept, sorted by order then name.
			mm.setDimensions(dao.queryBuilder().join(qb)
					.orderByRaw("`order` ASC, name ASC").query());
		}

		List<Unit> units = Dao.unit.queryBuilder().orderBy("unitSystem_id", true)
				.orderBy("name", true).query();

		for(BrameTor brameTor : measurementMetas) {
			// Every meta gets its pictures, one query each, before the choice-type check skips the
			// rest.
			brameTor.setPictures(Dao.mmPicture.queryForEq("brameTor_id", brameTor.getId()));

			if (!BrameTorType.Companion.isChoiceType(brameTor.type)) {
				continue;
			}

			String id = brameTor.getMeasurementType().id;
			List<MeasurementChoice> typeChoices = Collections.emptyList();
			if (measurementChoices.containsKey(id)) {
				typeChoices = measurementChoices.get(id);
			}

			MeasurementType measurementType = measurementTypes.get(id);
			// The type instance from the map is shared by every meta of that type, and each choice
			// is linked back to it.
			measurementType.setCachedMeasurementChoices(typeChoices);

			for(MeasurementChoice choice : typeChoices) {
				choice.setMeasurementType(measurementType);
			}

			brameTor.setMeasurementType(measurementType);
		}

		for(BrameTor brameTor : measurementMetas) {
			// Setting up list of selectable units
			if (brameTor.unit != null) {
				List<Unit> selectableUnits = new ArrayList<Unit>();
				for (Unit unit : units) {
					// Selectable units are those sharing the meta's unit category, in the query's
					// unit-system then name order; a meta without a unit is left as it was.
					if (unit.unitCategory.equals(brameTor.unit.unitCategory)) {
						selectableUnits.add(unit);
					}
				}
				brameTor.setSelectableUnits(selectableUnits);
			}
		}

	}

	/**
	 * Returns dataset id → internal orders of metas with derived = 0, ascending per dataset;
	 * ArrayListMultimap keeps that order and any duplicates. For datasets [a, b] the IN list gets
	 * two placeholders bound to a and b.
	 */
	public Multimap<String, Integer> internalOrderByDatasetAndNotDerived(List<String> datasets) throws SQLException {
		//language=SQL
		String sql = "SELECT dataset_id, internalOrder FROM brametor WHERE dataset_id IN (" +
				DatabaseUtils.placeholders(datasets.size()) +
				") AND derived = 0 ORDER BY dataset_id, internalOrder";

		Multimap<String, Integer> m = ArrayListMultimap.create();

		try (GenericRawResults<String[]> res = queryRaw(sql, datasets.toArray(new String[0]))) {
			for(String[] p : res) {
				m.put(p[0], Integer.parseInt(p[1]));
			}
		} catch (SQLException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			//swallow
		}

		return m;
	}

  /**
   * Replaces each meta's id-only unit with the row loaded by one IN query, and returns before
   * querying when no meta has a unit. An id with no row sets unit to null, and SQL errors are
   * rethrown unchecked.
   */
  public void fetchUnits(List<BrameTor> mms) {
	  List<String> unitIds = new ArrayList<>();

	  for (BrameTor mm: mms) {
	  	if (mm.unit != null) {
	  		unitIds.add(mm.unit.id);
		}
	  }

	  if (unitIds.size() == 0) {
	  	return;
	  }

	  Map<String, Unit> units = new HashMap<>();

	  try {
		  for (Unit u:  Dao.unit.queryBuilder().where().in("_id", unitIds).query()) {
			  units.put(u.id, u);
		  }
	  } catch (SQLException sqlException) {
	  	throw new RuntimeException(sqlException);
	  }

	  for (BrameTor mm: mms) {
	  	if (mm.unit != null) {
	  		mm.unit = units.get(mm.unit.id);
		}
	  }
  }
}
