/*
 * Stores a named measurement type with a rating flag; save upserts only the type row. Its choice
 * list is held in memory, filled by setCachedMeasurementChoices and read back through
 * checkFetched.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.List;

import com.belvania.fieldtrials.backend.db.dao.MeasurementTypeDao;

@DatabaseTable(daoClass = MeasurementTypeDao.class)
public class MeasurementType extends AbstractModelWithId {

  @DatabaseField(canBeNull = false)
  public String name;
  @DatabaseField
  public boolean rating;

  /**
   * Not a column, so saving the type does not write these choices.
   */
  private List<MeasurementChoice> cachedMeasurementChoices;

  public MeasurementType() {

  }

  public MeasurementType(String id) {
    this.id = id;
  }

  public List<MeasurementChoice> getMeasurementChoices() {
    return checkFetched(this.cachedMeasurementChoices);
  }

  public void setCachedMeasurementChoices(List<MeasurementChoice> measurementChoices) {
    this.cachedMeasurementChoices = measurementChoices;
  }

  @SneakyThrows
  public void save(DatabaseOpenHelper helper, MetaCache cache) {
    helper.getDao(MeasurementType.class).createOrUpdate(this);
  }

}
