/*
 * Maps picture records from sync JSON to BrameTorPicture rows and inserts them. save inserts one
 * record and saveAll inserts a whole list; both build the entity through createBrameTorPicture and
 * write through a BrameTorPictureDao obtained by cast. Each picture is tied to its BrameTor only
 * by measurement_meta_id, and deletePreservingTrials works on the same table.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.BrameTorPictureDao;
import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncBrameTorPicture implements SyncObject {
    public String id;
    public String measurement_meta_id;
    public String description;
    public String file_name;
    public String file_public_url;

    /**
     * Passes the trial ids to the DAO's deletePreservingTrials. The DAO must implement DeletableByTrialEntity, or the cast throws.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper databaseOpenHelper, List<String> trialIds) {
        ((DeletableByTrialEntity) databaseOpenHelper.getDao(BrameTorPicture.class))
                .deletePreservingTrials(trialIds);
    }

    /**
     * Inserts every picture, unlike the choice and type lists, which upsert. getDao must return a
     * BrameTorPictureDao, or the cast throws ClassCastException.
     */
    @SneakyThrows
    public static void saveAll(List<SyncBrameTorPicture> syncBrameTorPictures,
                               DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        // The DAO is fetched and cast once for the whole list. An empty list still fetches it but
        // inserts nothing.
        BrameTorPictureDao brameTorPictureDao =
                (BrameTorPictureDao) databaseOpenHelper.getDao(BrameTorPicture.class);
        for (SyncBrameTorPicture syncBrameTorPicture : syncBrameTorPictures) {
            brameTorPictureDao.create(syncBrameTorPicture.createBrameTorPicture());
        }
    }

    /**
     * Builds the entity without touching the database. The BrameTor is a reference made from
     * measurement_meta_id, not a loaded row.
     */
    public BrameTorPicture createBrameTorPicture() {
        BrameTorPicture brameTorPicture = new BrameTorPicture();
        brameTorPicture.id = id;
        brameTorPicture.brameTor = new BrameTor(measurement_meta_id);
        brameTorPicture.description = description;
        // Null file fields become empty strings, so these two columns never receive null from
        // here. description is copied as is, null included.
        brameTorPicture.fileName = (file_name == null) ? "" : file_name;
        brameTorPicture.filePublicURL = (file_public_url == null) ? "" : file_public_url;
        return brameTorPicture;
    }

    /**
     * Compares all five JSON fields, the same set that hashCode hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncBrameTorPicture that = (SyncBrameTorPicture) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(measurement_meta_id, that.measurement_meta_id) &&
                Objects.equals(description, that.description) &&
                Objects.equals(file_name, that.file_name) &&
                Objects.equals(file_public_url, that.file_public_url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, measurement_meta_id, description, file_name, file_public_url);
    }

    /**
     * Does the same single insert as one pass of saveAll's loop. The MetaCache argument is not
     * read.
     */
    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        BrameTorPictureDao brameTorPictureDao =
                (BrameTorPictureDao) databaseOpenHelper.getDao(BrameTorPicture.class);
        brameTorPictureDao.create(createBrameTorPicture());
    }
}
