/*
 * Maps a customer record from sync JSON (Jackson ignores unknown properties) onto the local
 * Customer table through ORMLite DAOs from the helper. Each write goes through createCustomer:
 * save inserts one row, saveAll inserts or updates a list, and deleteAll empties the table.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Customer;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncCustomer implements SyncObject {
    public String id;
    public String name;

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        Customer customer = createCustomer();
        // create inserts, so an id already in the table makes the DAO fail. @SneakyThrows lets
        // that SQLException escape unchecked.
        helper.getDao(Customer.class).create(customer);
    }

    private Customer createCustomer() {
        Customer customer = new Customer();
        customer.id = this.id;
        customer.name = this.name;
        return customer;
    }

    @SneakyThrows
    public static void deleteAll(DatabaseOpenHelper helper) {
        // A delete builder with no where clause matches, and so removes, every Customer row.
        helper.getDao(Customer.class).deleteBuilder().delete();
    }

    @SneakyThrows
    public static void saveAll(List<SyncCustomer> customers, DatabaseOpenHelper helper, MetaCache metaCache) {
        for (SyncCustomer customer : customers) {
            // createOrUpdate keys on the id, so saving the same list twice leaves one row per
            // customer.
            helper.getDao(Customer.class).createOrUpdate(customer.createCustomer());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncCustomer syncCustomer = (SyncCustomer) o;
        return Objects.equals(id, syncCustomer.id) && Objects.equals(name, syncCustomer.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
