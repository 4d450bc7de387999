/*
 * ORMLite entity for a tenant: name and slug, free-trial and expiry data, and settings for
 * password login, selective trial sync and site location. isExpired compares today with the
 * expiration date, and save persists the tenant through the helper's DAO.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.belvania.fieldtrials.utils.DateUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.Objects;

import java.util.Date;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

/**
 * Simple POJO class to store in DB all the infos.
 *
 * Represent a tenant.
 */
@DatabaseTable(daoClass = BaseDao.class)
public class Tenant extends AbstractModelWithId {

    public static final String SLUG = "slug";
    public static final String IS_COUNTRY_AND_REGION_MANDATORY_FOR_SITE =
            "isCountryAndRegionMandatoryForSite";

    @DatabaseField(canBeNull = false)
    public String name;
    @DatabaseField(canBeNull = false)
    public String slug;

    @DatabaseField
    public boolean isFreeTrial;

    /**
     * Stored as a yyyy-MM-dd text column, so only the date survives a round trip.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    public Date expirationDate;

    @DatabaseField
    public boolean siteHasLocation;

    @DatabaseField(defaultValue = "true")
    public boolean allowPasswordLogin;

    @DatabaseField(defaultValue = "false")
    public boolean selectiveTrialSyncEnabled;

    /**
     * The column name is pinned to the constant above so queries can refer to it by that name.
     */
    @DatabaseField(columnName = IS_COUNTRY_AND_REGION_MANDATORY_FOR_SITE)
    public boolean isCountryAndRegionMandatoryForSite;

    @SuppressWarnings("ConstantConditions")
    public boolean isExpired() {
        // The tenant counts as expired once diffDays(now, expirationDate) is zero or less, so a
        // difference of 0 days already counts as expired.
        return DateUtils.diffDays(new Date(), expirationDate) <= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Tenant tenant = (Tenant) o;
        // name and slug are compared with equals directly, relying on their non-null columns.
        // isCountryAndRegionMandatoryForSite is the one field left out of both equality and
        // hashCode.
        return isFreeTrial == tenant.isFreeTrial
                && siteHasLocation == tenant.siteHasLocation
                && allowPasswordLogin == tenant.allowPasswordLogin
                && selectiveTrialSyncEnabled == tenant.selectiveTrialSyncEnabled
                && name.equals(tenant.name)
                && slug.equals(tenant.slug)
                && Objects.equals(expirationDate, tenant.expirationDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, slug, isFreeTrial, expirationDate, siteHasLocation,
                allowPasswordLogin, selectiveTrialSyncEnabled);
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper dbHelper, MetaCache localMeta) {
        // Inserts or updates by id; @SneakyThrows rethrows the SQLException unchecked.
        dbHelper.getDao(Tenant.class).createOrUpdate(this);
    }
}
