/*
 * Carries the tenant settings received from the server and stores them as the local Tenant row.
 * Jackson fills the fields, parsing expiration_date from a yyyy-MM-dd string and ignoring unknown
 * properties. save copies every field into a new Tenant and upserts it by id, so each sync
 * overwrites the previous settings of that tenant.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Tenant;

import java.util.Objects;

import java.util.Date;

import lombok.SneakyThrows;

@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class SyncTenant implements SyncObject {
    public String id;
    public String name;
    public String slug;
    /**
     * Booleans are primitive, so an absent JSON property reads as false.
     */
    public boolean is_free_trial;
    /**
     * Only a plain date string such as yyyy-MM-dd is accepted. Jackson reads it as midnight of
     * that day in the mapper's time zone, UTC unless configured otherwise.
     */
    @JsonFormat(
            pattern = "yyyy-MM-dd",
            shape = JsonFormat.Shape.STRING
    )
    public Date expiration_date;
    public boolean site_has_location;
    public boolean allow_password_login;
    /**
     * Stored on Tenant as selectiveTrialSyncEnabled.
     */
    public boolean selective_sync_option;
    public boolean country_and_region_mandatory_for_site;

    public SyncTenant() {
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        SyncTenant that = (SyncTenant) o;
        // Primitive flags are compared with ==, while strings and the date go through
        // Objects.equals so null values match.
        return is_free_trial == that.is_free_trial &&
                site_has_location == that.site_has_location &&
                allow_password_login == that.allow_password_login &&
                selective_sync_option == that.selective_sync_option &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(slug, that.slug) &&
                Objects.equals(expiration_date, that.expiration_date) &&
                country_and_region_mandatory_for_site == that.country_and_region_mandatory_for_site;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares.
        return Objects.hash(id, name, slug, is_free_trial, expiration_date, site_has_location,
                allow_password_login, selective_sync_option, country_and_region_mandatory_for_site);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        Dao<Tenant, String> dao = db.getDao(Tenant.class);
        Tenant tenant = new Tenant();
        tenant.id = this.id;
        tenant.name = this.name;
        tenant.slug = this.slug;
        tenant.isFreeTrial = this.is_free_trial;
        tenant.expirationDate = this.expiration_date;
        tenant.siteHasLocation = this.site_has_location;
        tenant.allowPasswordLogin = this.allow_password_login;
        // The field name changes here: selective_sync_option becomes selectiveTrialSyncEnabled.
        tenant.selectiveTrialSyncEnabled = this.selective_sync_option;
        tenant.isCountryAndRegionMandatoryForSite = this.country_and_region_mandatory_for_site;
        // createOrUpdate inserts a new tenant id and replaces the stored fields of an existing
        // one.
        dao.createOrUpdate(tenant);
    }
}
