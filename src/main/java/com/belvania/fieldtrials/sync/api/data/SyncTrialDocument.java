/*
 * Holds trial document metadata from the sync API and stores it as TrialDocument rows.
 * createTrialDocument maps the fields, and both save and saveAll pass its result to create on the
 * static ChangeReasonLogs.trialDocumentDao. deletePreservingTrials instead gets the TrialDocument
 * DAO from the helper and forwards the trial id list to it.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import app.messages.android.ChangeReasonLogs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.TrialDocument;

import java.util.Objects;

import java.util.List;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncTrialDocument implements SyncObject {
    public String id;
    public String trial_id;
    public String file_name;
    public String user_file_name;
    public String mime_type;

    /**
     * Builds the entity with a Trial made from trial_id alone, so only the trial reference is set,
     * not the trial's other data.
     */
    private TrialDocument createTrialDocument() {
        TrialDocument trialDocument = new TrialDocument();
        trialDocument.id = id;
        trialDocument.trial = new Trial(trial_id);
        trialDocument.fileName = file_name;
        trialDocument.userFileName = user_file_name;
        trialDocument.mimeType = mime_type;
        return trialDocument;
    }

    @SneakyThrows
    public static void saveAll(List<SyncTrialDocument> syncTrialDocuments, DatabaseOpenHelper h, MetaCache c) {
        // Each document is inserted with create, not createOrUpdate, in list order; an empty list
        // writes nothing.
        for (SyncTrialDocument syncTrialDocument : syncTrialDocuments) {
            ChangeReasonLogs.trialDocumentDao.create(syncTrialDocument.createTrialDocument());
        }
    }

    /**
     * Passes the trial id list to the TrialDocument pruner. The cast assumes that DAO implements
     * DeletableByTrialEntity.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper dbHelper, List<String> trialIds) {
        DeletableByTrialEntity trialPruner = (DeletableByTrialEntity) dbHelper.getDao(TrialDocument.class);
        trialPruner.deletePreservingTrials(trialIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncTrialDocument that = (SyncTrialDocument) o;
        // All five fields take part, with null equal to null; hashCode below hashes the same five.
        return Objects.equals(id, that.id) && Objects.equals(trial_id, that.trial_id) && Objects.equals(file_name, that.file_name) && Objects.equals(user_file_name, that.user_file_name) && Objects.equals(mime_type, that.mime_type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, trial_id, file_name, user_file_name, mime_type);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper h, MetaCache c) {
        // Same mapping and DAO as saveAll, for a single document.
        TrialDocument trialDocument = this.createTrialDocument();
        ChangeReasonLogs.trialDocumentDao.create(trialDocument);
    }
}
