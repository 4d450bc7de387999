/*
 * Applies an extra received from sync to the local Extra table. instantiate supplies an empty
 * Extra. upsert fills it from this object's fields, then inserts or updates it depending on
 * whether a row with its id exists. Rows new to the device are marked as not created locally and
 * already uploaded, while existing rows keep their local flags.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.BrameTor;

import java.util.Objects;

import java.util.UUID;

import com.belvania.fieldtrials.backend.db.dao.ExtraDao;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncExtraWrite extends SyncMeasurableModelWrite<Extra> {
    public String file_url;
    public String file_name;
    public String comment;
    public String fact_id;
    public String fact_ranking_id;
    public String measurement_meta_id;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SyncExtraWrite that = (SyncExtraWrite) o;
        return Objects.equals(comment, that.comment) && Objects.equals(file_name, that.file_name) && Objects.equals(file_url, that.file_url) && Objects.equals(fact_id, that.fact_id) && Objects.equals(fact_ranking_id, that.fact_ranking_id) && Objects.equals(measurement_meta_id, that.measurement_meta_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), comment, file_name, file_url, fact_id, fact_ranking_id, measurement_meta_id);
    }

    @Override
    Extra instantiate() {
        return new Extra();
    }

    @Override
    @SneakyThrows
    void upsert(DatabaseOpenHelper helper, Extra extra) {
        extra.comment = this.comment;

        extra.filePublicURL = this.file_url;
        // An empty file name is stored as null.
        extra.filename = this.file_name.equals("") ? null : this.file_name;

        // fact_id must be a valid UUID string when present; otherwise UUID.fromString throws
        // IllegalArgumentException.
        extra.fact = this.fact_id != null ? new Fact(UUID.fromString(this.fact_id)) : null;
        // factRanking is cleared on every write, whatever fact_ranking_id holds.
        extra.factRanking = null;

        extra.brameTor = this.measurement_meta_id != null ? new BrameTor(this.measurement_meta_id) : null;

        BaseDaoImpl dao = (ExtraDao) helper.getDao(Extra.class);
        // The extra's id must already be set, since it decides between insert and update.
        Extra existing = (Extra) dao.queryForId(extra.getId());
        if (existing == null) {
            // new extras coming from the server are treated as already uploaded
            extra.createdLocally = false;
            extra.fileUploaded = true;
            dao.create(extra);
            return;
        }
        // Carrying the stored flags over keeps an update from resetting the local upload state.
        extra.createdLocally = existing.createdLocally;
        extra.fileUploaded = existing.fileUploaded;
        dao.update(extra);
    }

}
