/*
 * Represents one trial-to-customer link from the sync API; save inserts it as a TrialCustomer row
 * whose Trial and Customer are built from the two ids, and equals and hashCode use both ids.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import app.messages.android.ChangeReasonLogs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Customer;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.TrialCustomer;

import java.util.Objects;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncTrialCustomer implements SyncObject {
    public String trial_id;

    public String customer_id;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncTrialCustomer that = (SyncTrialCustomer) o;
        return Objects.equals(trial_id, that.trial_id) && Objects.equals(customer_id, that.customer_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trial_id, customer_id);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper h, MetaCache c) {
        TrialCustomer trialCustomer = new TrialCustomer();
        // Both references are built from ids alone and written with create, through the static
        // ChangeReasonLogs.trialCustomerDao rather than the helper h.
        trialCustomer.trial = new Trial(trial_id);
        trialCustomer.customer = new Customer(customer_id);

        ChangeReasonLogs.trialCustomerDao.create(trialCustomer);
    }
}
