/*
 * Turns locally prepared dimensions into flat sync payloads. Each payload holds the dimension's
 * own ids, the ids taken from its DDMLimitTo and MMLimitTo rows, and fields copied from the site
 * that references it. The two fetch methods differ only in how they pick the dimensions. Each then
 * runs three batched queries filtered by those dimension ids, groups the results by dimension id,
 * and builds one payload per dimension in the order the dimension query returned them.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.SyncStates;

import app.messages.android.ChangeReasonLogs;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithId;
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.MMLimitTo;
import com.belvania.fieldtrials.backend.db.models.Site;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionDao;

import java.util.Objects;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncWriteDimension {

    public String id;
    public String name;
    public String dimension_meta_id;
    /**
     * Holds the datasetDimensionMeta ids of this dimension's DDMLimitTo rows in query order. It is
     * an empty list, not null, right after construction.
     */
    public List<String> add_to_ddms;
    /**
     * Holds the brameTor ids of this dimension's MMLimitTo rows in query order, starting out
     * empty.
     */
    public List<String> add_to_mms;
    /**
     * The site-derived fields stay null unless a site row points at this dimension. Each id is
     * also null when the site's matching reference is null.
     */
    public String partner_id;
    public String customer_id;
    public String country_id;
    public String created_from_id;
    public Double lat;
    public Double lng;

    /**
     * The dimension must have a dimension meta, because its id is read directly and a null meta
     * throws NullPointerException. Limitation ids and site fields are filled in afterwards by the
     * fetch methods.
     */
    public SyncWriteDimension(Dimension dimension) {
        id = dimension.getId();
        name = dimension.name;
        dimension_meta_id = dimension.getDimensionMeta().getId();
        add_to_ddms = new ArrayList<>();
        add_to_mms = new ArrayList<>();
    }

    /**
     * Picks the dimensions through SyncStates.queryPreparing. An SQLException from any of the four
     * queries propagates to the caller.
     */
    public static List<SyncWriteDimension> fetch(DatabaseOpenHelper dbHelper) throws SQLException {
        DimensionDao dimensionDao = (DimensionDao) dbHelper.getDao(Dimension.class);
        BaseDaoImpl<DDMLimitTo, ?> ddmLimitToDao = (BaseDao) dbHelper.getDao(DDMLimitTo.class);
        BaseDaoImpl<MMLimitTo, ?> mmLimitToDao = (BaseDao) dbHelper.getDao(MMLimitTo.class);

        List<Dimension> dimensions = SyncStates.queryPreparing(dimensionDao);
        List<SyncWriteDimension> syncWrites = new ArrayList<>(dimensions.size());

        // uniqueIndex allows at most one site per dimension id. Two sites for the same dimension
        // make it throw IllegalArgumentException, and a site whose dimension is null throws
        // NullPointerException.
        Map<String, Site> siteMap = Maps.uniqueIndex(ChangeReasonLogs.siteDao.queryBuilder()
                .where().in("dimension_id", Lists.transform(dimensions, AbstractModelWithId::getId))
                .query(), site -> site.dimension.id);

        // Fetch dimension limitations
        ImmutableListMultimap<String, DDMLimitTo> ddmsByDim = Multimaps.index(
                ddmLimitToDao.queryBuilder()
                    .where().in("dimension_id", Lists.transform(dimensions, Dimension::getId))
                    .query(),
            e -> e.dimension.getId()
        );

        // Multimaps.index keeps the query's row order within each key, so the id lists built below
        // follow that order and equals compares them in it.
        ImmutableListMultimap<String, MMLimitTo> mmsByDim = Multimaps.index(
                mmLimitToDao.queryBuilder()
                    .where().in("dimension_id", Lists.transform(dimensions, Dimension::getId))
                    .query(),
            e -> e.dimension.getId()
        );

        for (Dimension dimension : dimensions) {
            SyncWriteDimension syncWrite = new SyncWriteDimension(dimension);
            // get returns an empty list for a dimension with no limitation rows, so the loop needs
            // no null check.
            for (DDMLimitTo limitTo : ddmsByDim.get(dimension.getId())) {
                syncWrite.add_to_ddms.add(limitTo.datasetDimensionMeta.getId());
            }

            for (MMLimitTo limitTo : mmsByDim.get(dimension.getId())) {
                syncWrite.add_to_mms.add(limitTo.brameTor.getId());
            }

            // With no matching site, partner, customer, country, source and coordinates stay null
            // in the payload.
            Site site = siteMap.get(dimension.getId());
            if (site != null) {
                syncWrite.partner_id = site.partner == null ? null : site.partner.getId();
                syncWrite.customer_id = site.customer == null ? null : site.customer.getId();
                // countryId is not a String, so its toString form is sent.
                syncWrite.country_id = site.countryId == null ? null : site.countryId.toString();
                syncWrite.created_from_id = site.source == null ? null : site.source.getId();
                syncWrite.lat = site.lat;
                syncWrite.lng = site.lng;
            }

            syncWrites.add(syncWrite);
        }

        return syncWrites;
    }

    /**
     * Follows the same steps as fetch, except that the dimensions come from
     * dimensionDao.fetchForTrial for the given trial id. The building steps are duplicated, so a
     * change to one method has to be copied into the other to keep both payloads alike.
     */
    public static List<SyncWriteDimension> fetchForTrial(DatabaseOpenHelper dbHelper, String trialId) throws SQLException {
        DimensionDao dimensionDao = (DimensionDao) dbHelper.getDao(Dimension.class);
        BaseDaoImpl<DDMLimitTo, ?> ddmLimitToDao = (BaseDao) dbHelper.getDao(DDMLimitTo.class);
        BaseDaoImpl<MMLimitTo, ?> mmLimitToDao = (BaseDao) dbHelper.getDao(MMLimitTo.class);

        List<Dimension> dimensions = dimensionDao.fetchForTrial(trialId);
        List<SyncWriteDimension> syncWrites = new ArrayList<>(dimensions.size());

        Map<String, Site> siteMap = Maps.uniqueIndex(ChangeReasonLogs.siteDao.queryBuilder()
                .where().in("dimension_id", Lists.transform(dimensions, AbstractModelWithId::getId))
                .query(), site -> site.dimension.id);

        // Fetch dimension limitations
        ImmutableListMultimap<String, DDMLimitTo> ddmsByDim = Multimaps.index(
                ddmLimitToDao.queryBuilder()
                    .where().in("dimension_id", Lists.transform(dimensions, Dimension::getId))
                    .query(),
            e -> e.dimension.getId()
        );

        ImmutableListMultimap<String, MMLimitTo> mmsByDim = Multimaps.index(
                mmLimitToDao.queryBuilder()
                        .where().in("dimension_id", Lists.transform(dimensions, Dimension::getId))
                        .query(),
            e -> e.dimension.getId()
        );

        for (Dimension dimension : dimensions) {
            SyncWriteDimension syncWrite = new SyncWriteDimension(dimension);
            for (DDMLimitTo limitTo : ddmsByDim.get(dimension.getId())) {
                syncWrite.add_to_ddms.add(limitTo.datasetDimensionMeta.getId());
            }

            for (MMLimitTo limitTo : mmsByDim.get(dimension.getId())) {
                syncWrite.add_to_mms.add(limitTo.brameTor.getId());
            }

            Site site = siteMap.get(dimension.getId());
            if (site != null) {
                syncWrite.partner_id = site.partner == null ? null : site.partner.getId();
                syncWrite.customer_id = site.customer == null ? null : site.customer.getId();
                syncWrite.country_id = site.countryId == null ? null : site.countryId.toString();
                syncWrite.created_from_id = site.source == null ? null : site.source.getId();
                syncWrite.lat = site.lat;
                syncWrite.lng = site.lng;
            }

            syncWrites.add(syncWrite);
        }

        return syncWrites;
    }

    /**
     * List fields count as equal only when they hold the same ids in the same order, and lat and
     * lng compare through Double.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncWriteDimension that = (SyncWriteDimension) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(dimension_meta_id, that.dimension_meta_id) && Objects.equals(add_to_ddms, that.add_to_ddms) && Objects.equals(add_to_mms, that.add_to_mms) && Objects.equals(partner_id, that.partner_id) && Objects.equals(customer_id, that.customer_id) && Objects.equals(country_id, that.country_id) && Objects.equals(lat, that.lat) && Objects.equals(lng, that.lng);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, dimension_meta_id, add_to_ddms, add_to_mms, partner_id, customer_id, country_id, lat, lng);
    }
}
