/*
 * Converts site records from the server into local Site rows. Jackson fills the fields, reading
 * source_id from the JSON property created_from_id. createSite turns each id into an id-only stub
 * of the matching model. save and saveAll upsert through the shared ChangeReasonLogs.siteDao, and
 * deletePreservingTrials removes sites whose trial ids are not in the kept list.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.messages.android.ChangeReasonLogs;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Customer;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Partner;
import com.belvania.fieldtrials.backend.db.models.Site;

import java.util.Objects;

import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class SyncSite implements SyncObject {
    /**
     * Used both as the site's own id and as the id of its Dimension, so a site row shares its key
     * with its dimension.
     */
    public String dimension_ptr_id;
    public String partner_id;
    public String customer_id;
    public Integer country_id;
    /**
     * Binds the JSON name created_from_id to this field during deserialization.
     */
    @JsonProperty("created_from_id")
    public String source_id;
    /**
     * Boxed, so missing coordinates stay null rather than becoming 0.0.
     */
    public Double lat;
    public Double lng;

    public SyncSite() {
    }

    private Site createSite() {
        Site site = new Site();
        // The site and its Dimension stub get the same id, keeping the two rows linked by key.
        site.id = this.dimension_ptr_id;
        site.dimension = new Dimension(this.dimension_ptr_id);
        site.partner = new Partner(this.partner_id);
        site.customer = new Customer(this.customer_id);
        // The source is another Site, referenced by a stub holding only source_id.
        site.source = new Site(this.source_id);
        // country_id is a boxed Integer and may be null.
        site.countryId = this.country_id;
        site.lat = this.lat;
        site.lng = this.lng;
        return site;
    }

    /**
     * The Site DAO is used as a DeletableByTrialEntity; it is handed the trial ids to keep.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper db, List<String> preserveTrialIds) {
        DeletableByTrialEntity dao = db.getDao(Site.class);
        dao.deletePreservingTrials(preserveTrialIds);
    }

    @SneakyThrows
    public static void saveAll(List<SyncSite> sites, DatabaseOpenHelper db, MetaCache metaCache) {

        // An empty list writes nothing.
        Iterator iterator = sites.iterator();

        while(iterator.hasNext()) {
            SyncSite site = (SyncSite)iterator.next();
            // Each site is upserted, so syncing the same dimension_ptr_id twice updates one row.
            // An exception stops the loop, and earlier sites stay written.
            ChangeReasonLogs.siteDao.createOrUpdate(site.createSite());
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncSite syncSite = (SyncSite) o;
        // Compares the ids, country and coordinates with Objects.equals, so nulls match nulls.
        return Objects.equals(dimension_ptr_id, syncSite.dimension_ptr_id) &&
                Objects.equals(partner_id, syncSite.partner_id) &&
                Objects.equals(customer_id, syncSite.customer_id) &&
                Objects.equals(country_id, syncSite.country_id) &&
                Objects.equals(lat, syncSite.lat) &&
                Objects.equals(lng, syncSite.lng);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares.
        return Objects.hash(dimension_ptr_id, partner_id, customer_id, country_id, lat, lng);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        Site site = this.createSite();
        // Same upsert as one saveAll step.
        ChangeReasonLogs.siteDao.createOrUpdate(site);
    }
}
