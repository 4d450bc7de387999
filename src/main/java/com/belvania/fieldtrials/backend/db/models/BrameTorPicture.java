/*
 * Stores one picture attached to a BrameTor row, with its description, file name and public URL,
 * and exposes it as a DownloadableFile. save upserts the row by id. getOutputFile maps the file
 * name to a local picture path.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.Objects;

import java.io.File;
import java.util.Date;

import com.belvania.fieldtrials.backend.db.dao.BrameTorPictureDao;

import app.media.FileManager;

@DatabaseTable(daoClass = BrameTorPictureDao.class)
public class BrameTorPicture extends AbstractModelWithId implements DownloadableFile {

  /**
   * Column name of the brameTor foreign field, following ORMLite's field-name-plus-"_id" naming.
   */
  public static final String MEASUREMENT_META_ID = "brameTor_id";

  @DatabaseField
  public String description;
  @DatabaseField(canBeNull = false)
  public String fileName;
  @DatabaseField(canBeNull = false)
  public String filePublicURL;
  @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
  public BrameTor brameTor;

  @SneakyThrows
  public void save(DatabaseOpenHelper helper, MetaCache cache) {
    helper.getDao(BrameTorPicture.class).createOrUpdate(this);
  }

  /**
   * The parent is compared by id only, since foreign rows are not auto-refreshed.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    BrameTorPicture that = (BrameTorPicture) o;
    return Objects.equals(this.brameTor.id, that.brameTor.id)
        && Objects.equals(this.description, that.description) && Objects.equals(this.filePublicURL, that.filePublicURL)
        && Objects.equals(this.fileName, that.fileName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), this.brameTor, this.description, this.filePublicURL, this.fileName);
  }

  @Override
  public String getFileName() {
    return this.fileName;
  }

  @Override
  public String getFilePublicURL() {
    return this.filePublicURL;
  }

  @Override
  public File getOutputFile() {
    // Returns null unless both the file name and the public URL are non-empty; FileManager then
    // builds the local path from the name alone.
    if (TextUtils.isEmpty(this.fileName) || TextUtils.isEmpty(this.filePublicURL)) {
      return null;
    }
    return FileManager.getInstance().pictureFile(this.fileName);
  }

  /**
   * Reports the current time on every call rather than a stored modification time.
   */
  @Override
  public Date getLastModified() {
    return new Date();
  }
}
