/*
 * Maps one selectable choice of a measurement type: a display name, a numeric value, and an image
 * that can be downloaded from its public URL into a local picture file. getOutputFile resolves
 * that file through FileManager, and getFile forwards to it. save inserts or updates the row with
 * createOrUpdate.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.io.File;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import com.belvania.fieldtrials.backend.db.dao.MeasurementChoiceDao;

import app.media.FileManager;

/**
 * Database model for the measurementChoice table
 */
@DatabaseTable(daoClass = MeasurementChoiceDao.class)
public class MeasurementChoice extends AbstractModelWithId implements DownloadableFile {

	/**
	 * Not auto-refreshed, so after a query only the type's id is set, and verboseName needs the
	 * rating flag to be loaded.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = false)
	public MeasurementType measurementType;

	public static final String MEASUREMENT_TYPE_ID = "measurementType_id";

	@DatabaseField(canBeNull = false)
	public String name;

	@DatabaseField(canBeNull = false)
	public Double value;

	public final static String VALUE = "value";

	@DatabaseField(canBeNull = false)
	public String filePublicURL;

	@DatabaseField(canBeNull = false)
	public String fileName;

	// -- DownloadableFile implementation ------------------------------------

	public File getFile() {
		return getOutputFile();
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getFilePublicURL() {
		return filePublicURL;
	}

	public com.belvania.fieldtrials.backend.db.models.MeasurementType getMeasurementType() {
		return measurementType;
	}

	@Override
	public File getOutputFile() {
		// Without both a name and a URL there is nothing to download, so null is returned instead
		// of a path.
		if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePublicURL)) {
			return null;
		}
		return FileManager.getInstance().pictureFile(fileName);
	}

	@Override
	public Date getLastModified() {
		// Returns the current time on every call, so the choice never reports a fixed modification
		// time.
		return new Date();
	}

	public String verboseName() {
		// For rating types the value is appended in the default locale's number format, so the
		// name Good with the value 3.0 gives Good (3) in an English locale.
		if (measurementType.rating) {
			final Format nf = NumberFormat.getInstance(Locale.getDefault()); // Default locale number format
			return String.format(Locale.getDefault(), "%s (%s)", name, nf.format(value));
		} else {
			return name;
		}
	}

	// -- DB Operations ------------------------------------------------------

	@SneakyThrows
	public void save(DatabaseOpenHelper helper, MetaCache cache) {
		helper.getDao(MeasurementChoice.class).createOrUpdate(this);
	}

	public void setMeasurementType(MeasurementType type) {
		this.measurementType = type;
	}

}
