/*
 * Supplies the Fact type to the generic measurable-model sync. instantiate gives the empty Fact
 * that the base class fills, and upsert writes it. A new Fact is created; an existing one is
 * replaced while keeping its stored upload flags.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Fact;

import java.util.UUID;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncFactWrite extends SyncMeasurableModelWrite<Fact> {
    /**
     * Adds nothing to the base equality.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    Fact instantiate() {
        return new Fact();
    }

    @Override
    @SneakyThrows
    void upsert(DatabaseOpenHelper databaseOpenHelper, Fact fact) {
        Dao<Fact, UUID> databaseDao = databaseOpenHelper.getDao(Fact.class);
        // Looks the Fact up by the UUID that createEntity parsed from the JSON id.
        Fact databaseFact = databaseDao.queryForId(fact.getId());
        if (databaseFact == null) {
            databaseDao.create(fact);
        } else {
            // Keep the upload state of every measurement already stored locally
            for (int mmInternalOrder = 0; mmInternalOrder < 80; mmInternalOrder++) {
                fact.setUploaded(mmInternalOrder, databaseFact.getUploaded(mmInternalOrder));
            }
            // update writes the whole Fact, so the upload flags have to be copied in before this
            // call. Otherwise the freshly built Fact's own flags would overwrite indexes 0 through
            // 79.
            databaseDao.update(fact);
        }
    }
}
