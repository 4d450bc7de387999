/*
 * Persists an extra attached to a fact or a fact ranking, holding an optional comment and
 * filename, upload and sync flags, and a public URL. Setters record the changed attribute and set
 * needsSave, and a new filename clears fileUploaded. save inserts or updates by id, carries
 * createdLocally over from the stored row and keeps fileUploaded false while a locally created
 * file is pending. markUploaded writes through the application-wide database helper.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.belvania.fieldtrials.utils.ObjectUtils;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.io.File;
import java.util.Date;

import com.belvania.fieldtrials.backend.db.dao.ExtraDao;

import app.media.FileManager;

@DatabaseTable(daoClass = ExtraDao.class)
public class Extra extends AbstractMeasurableModel implements DownloadableFile, UploadableFile {
    @DatabaseField(foreign = true)
    public BrameTor brameTor;

    @DatabaseField(foreign = true, foreignAutoRefresh = false)
    public Fact fact;

    @DatabaseField(foreign = true, foreignAutoRefresh = false)
    public FactRanking factRanking;

    @DatabaseField
    public String filename;

    @DatabaseField(defaultValue = "false")
    public boolean fileUploaded;

    @DatabaseField
    public String comment;

    @DatabaseField
    public String filePublicURL;

    public static final String FILE_UPLOADED = "fileUploaded";
    public static final String FILENAME = "filename";
    public static final String FACT_ID = "fact_id";
    public static final String CREATED_TIMESTAMP = "createdTimestamp";
    public static final String MEASUREMENT_META_ID = "brameTor_id";


    /**
     * Stored in the createdLocally column; rows that predate it read as created locally.
     */
    @DatabaseField(defaultValue = "true")
    public boolean createdLocally;

    /**
     * Counts as empty only when both comment and filename are null or empty.
     */
    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(comment) && TextUtils.isEmpty(filename);
    }

    /**
     * Synced when the state is synced, or when it is still draft with no unsaved edits; any other
     * state, null included, reads as not synced.
     */
    @Override
    public boolean isSynced() {
        return "synced".equals(state) || ("draft".equals(state) && !needsSave);
    }

    public String getComment() {
        return comment;
    }

    @Override
    public File getOutputFile() {
        // Returns null when there is no filename; otherwise FileManager resolves the name to a
        // picture file.
        if (TextUtils.isEmpty(filename)) {
            return null;
        } else {
            return FileManager.getInstance().pictureFile(filename);
        }
    }

    @Override
    public String getFilePublicURL() {
        return filePublicURL;
    }

    @Override
    public String getFileName() {
        return filename;
    }

    public String getFileMIMEType() {
        return FileManager.getMimeType(filename);
    }

    @Override
    public Date getLastModified() {
        return timestamp;
    }

    @Override
    public File getFile() {
        return FileManager.getInstance().existingPictureFile(filename);
    }

    @Override
    @SneakyThrows
    public void markUploaded() {
        // The flag is set in memory before the update so that the write stores true. The DAO comes
        // from the application context rather than a helper passed in.
        fileUploaded = true;
        ((ExtraDao) ((FieldTrialsApplication) FieldTrialsApplication.getAppContext()).getDatabaseHelper().getDao(Extra.class)).update(this);
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper h, MetaCache c) {
        boolean uploaded = true;
        ExtraDao dao = (ExtraDao) h.getDao(Extra.class);
        // Example: the stored row has createdLocally true and fileUploaded false, so uploaded
        // becomes false and the saved flag is false even if this copy says true. A stored row not
        // created locally keeps this copy's flag.
        Extra current = (Extra) dao.queryForId(id);
        if (current != null) {
            createdLocally = current.createdLocally;
            if (current.createdLocally && !current.fileUploaded) {
                uploaded = false;
            }
            fileUploaded = uploaded && fileUploaded;
            dao.update(this);
        } else {
            // A row first inserted here is stored as not created locally, which overrides the true
            // that setDefaults assigns.
            createdLocally = false;
            dao.create(this);
        }
    }

    public Extra() {
    }

    public void setFileName(String name) {
        // The equality check also covers null, so setting the same name leaves the
        // changed-attribute record and the flags untouched.
        if (ObjectUtils.equal(filename, name)) {
            return;
        }
        markAttributeChanged("file_name");
        filename = name;
        fileUploaded = false;
        this.needsSave = true;
    }

    public void setComment(String commentVal) {
        if (!ObjectUtils.equal(comment, commentVal)) {
            markAttributeChanged("comment");
            comment = commentVal;
            this.needsSave = true;
        }
    }

    public Extra(Dataset dataset, User u) {
        setDefaults(dataset, u);
    }

    public void setDefaults(Dataset dataset, User u) {
        createdTimestamp = new Date();
        timestamp = new Date();
        state = "draft";
        this.dataset = dataset;
        setUser(u);
        createdLocally = true;
    }

    /**
     * Copies the dataset, user, reference dimension and dimension set from f; a null f throws
     * NullPointerException.
     */
    public Extra(Fact f) {
        this(f.dataset, f.dimUser);
        fact = f;
        setDimensions(f.referenceDimId, f.getDimensions());
    }
}
