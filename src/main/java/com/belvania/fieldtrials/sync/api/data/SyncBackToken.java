/*
 * One token per local trial, carrying its id, version and permission hash. fetch builds a token
 * for every row of the Trial table, and equals and hashCode compare all three fields.
 */
package com.belvania.fieldtrials.sync.api.data;

import util.ListUtils;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Trial;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

import com.belvania.fieldtrials.backend.db.dao.TrialDao;

public class SyncBackToken {
    public String trial_id;
    public String version;
    public String permission_hash;

    public SyncBackToken(Trial trial) {
        this.trial_id = trial.id;
        this.version = trial.version;
        this.permission_hash = trial.permissionHash;
    }

    @SneakyThrows
    public static List<SyncBackToken> fetch(DatabaseOpenHelper db) {
        return ListUtils.map(((TrialDao) db.getDao(Trial.class)).queryForAll(),
                trial -> new SyncBackToken(trial));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncBackToken that = (SyncBackToken) o;
        return Objects.equals(trial_id, that.trial_id) && Objects.equals(version, that.version) && Objects.equals(permission_hash, that.permission_hash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trial_id, version, permission_hash);
    }
}
