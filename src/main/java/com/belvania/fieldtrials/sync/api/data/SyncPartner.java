/*
 * Maps partner records received from the server onto local Partner rows through the shared
 * ChangeReasonLogs.partnerDao. Jackson fills id and name and drops unknown properties.
 * createPartner copies them into a new Partner, which save inserts and saveAll upserts one list
 * element at a time.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.messages.android.ChangeReasonLogs;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Partner;

import java.util.Objects;

import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class SyncPartner implements SyncObject {
    public String id;
    public String name;

    public SyncPartner() {
    }

    /**
     * Builds a fresh Partner on each call, copying only id and name.
     */
    private Partner createPartner() {
        Partner partner = new Partner();
        partner.id = this.id;
        partner.name = this.name;
        return partner;
    }

    @SneakyThrows
    public static void deleteAll(DatabaseOpenHelper db) {
        // A DeleteBuilder with no where clause removes every row of the partner table.
        ChangeReasonLogs.partnerDao.deleteBuilder().delete();
    }

    @SneakyThrows
    public static void saveAll(List<SyncPartner> partners, DatabaseOpenHelper db, MetaCache metaCache) {
        Iterator iterator = partners.iterator();

        while(iterator.hasNext()) {
            SyncPartner partner = (SyncPartner)iterator.next();
            // createOrUpdate lets a repeated sync of the same id update the stored row; an
            // exception ends the loop, and partners already written stay written.
            ChangeReasonLogs.partnerDao.createOrUpdate(partner.createPartner());
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncPartner that = (SyncPartner) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        Partner partner = this.createPartner();
        // Unlike saveAll, this uses create, which issues an insert rather than updating a row with
        // the same id.
        ChangeReasonLogs.partnerDao.create(partner);
    }
}
