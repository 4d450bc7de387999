/*
 * Describes a document attached to a trial and supplies what DownloadableFile asks for. That means
 * a download URL built from the stored tenant slug and this id, a local target file in the
 * document folder, and the file name. save stores the row with createOrUpdate keyed by id, and
 * equals compares the columns, taking the trial by its id.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.Objects;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import com.belvania.fieldtrials.backend.db.dao.TrialDocumentDao;

import app.media.FileManager;

import app.media.PreferenceSettings;

@DatabaseTable(daoClass = TrialDocumentDao.class)
public class TrialDocument implements DownloadableFile {
    /**
     * Column names for queries. userFileName is the field's own name, and trial_id is ORMLite's
     * default for the foreign trial field.
     */
    public static final String USER_FILE_NAME = "userFileName";
    public static final String TRIAL_ID = "trial_id";

    @DatabaseField(id = true, columnName = "_id")
    public String id;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Trial trial;
    @DatabaseField
    public String fileName;
    @DatabaseField
    public String userFileName;
    @DatabaseField
    public String mimeType;

    /**
     * The last modified date is not stored in the database, so the current date is always returned.
     *
     * @return Current date
     */
    @Override
    public Date getLastModified() {
        return new Date();
    }

    @Override
    public String getFilePublicURL() {
        // Without a last tenant slug no URL can be built, so null is returned.
        String slug = PreferenceSettings.getInstance().getLastTenantSlug();
        if (slug == null) {
            return null;
        }
        // With slug "t1" and id "d1", the result is the base URL followed by
        // /api/t/t1/v1/trial_documents/d1/download/.
        return String.format(Locale.US, "%s/api/t/%s/v1/trial_documents/%s/download/", FieldTrialsApplication.getBaseUrl(), slug, id);
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public File getOutputFile() {
        // isEmpty covers both null and "", so a document with no stored file name has no output
        // file.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        return FileManager.getInstance().documentFile(fileName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrialDocument that = (TrialDocument) o;
        // Reads trial.id on both sides, so both documents need their trial set before being
        // compared.
        return Objects.equals(id, that.id) && Objects.equals(trial.id, that.trial.id) && Objects.equals(fileName, that.fileName) && Objects.equals(userFileName, that.userFileName) && Objects.equals(mimeType, that.mimeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, trial, fileName, userFileName, mimeType);
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        // Writes only this row; the referenced trial must be saved separately.
        helper.getDao(TrialDocument.class).createOrUpdate(this);
    }
}
