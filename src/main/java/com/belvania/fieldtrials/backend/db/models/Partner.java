/*
 * Stores a partner's id and optional name through the generic BaseDao; save inserts or updates the
 * row by its id.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

@DatabaseTable(daoClass = BaseDao.class)
public class Partner extends AbstractModelWithId {

  @DatabaseField
  public String name;

  public Partner() {
  }

  /**
   * Builds an instance holding only the id, with name unset.
   */
  public Partner(String id) {
    this.id = id;
  }

  @SneakyThrows
  public void save(DatabaseOpenHelper helper, MetaCache cache) {
    helper.getDao(Partner.class).createOrUpdate(this);
  }
}
