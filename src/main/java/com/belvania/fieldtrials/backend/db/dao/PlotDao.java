/*
 * Reads and writes plot rows, using ORMLite builders and raw SQL on the plot table and its dim_N
 * dimension columns. Sync runs in three steps per trial: markRecordsToSync moves not-yet-synced
 * rows to preparing_for_sync, fetchForTrial reads exactly those rows, and markRecordsSynced moves
 * them to synced. A row put in another state between the first and last step waits for the next
 * round. addPlot and addSitePlots create draft plots that the next round picks up, and queryPlots
 * builds the filter for listing a trial's plots.
 */
package com.belvania.fieldtrials.backend.db.dao;

import androidx.core.util.Pair;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.utils.CollectionUtils;
import com.belvania.fieldtrials.utils.StringUtils;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlotDao extends DatasetLinkedEntityDao<Plot> implements SyncStateSettableEntity {

    public PlotDao(ConnectionSource connectionSource, Class<Plot> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * Any state other than synced, including the draft rows made by addPlot and addSitePlots,
     * becomes preparing_for_sync; in() with one id acts as equality.
     */
    @Override
    public void markRecordsToSync(String trialId) throws SQLException {
        UpdateBuilder<Plot, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "preparing_for_sync");
        updateBuilder.where()
                .ne("state", "synced")
                .and()
                .in("trial_id", trialId);
        updateBuilder.update();
    }

    /**
     * Only rows still in preparing_for_sync become synced, so this must follow markRecordsToSync;
     * called first, it changes nothing.
     */
    @Override
    public void markRecordsSynced(String trialId) throws SQLException {
        UpdateBuilder<Plot, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "synced");
        updateBuilder.where()
                .eq("state", "preparing_for_sync")
                .and()
                .in("trial_id", trialId);
        updateBuilder.update();
    }
    
    /**
     * Returns the rows marked by markRecordsToSync and not yet closed by markRecordsSynced, with
     * no filter on deleted.
     */
    public List<Plot> fetchForTrial(String trialId) throws SQLException {
        return queryBuilder().where().eq("state", "preparing_for_sync").and().in("trial_id", trialId).query();
    }
    
    /**
     * Creates a customer draft plot in templatePlot's range, one column past the last one. Its number
     * comes right after the range's highest number, and every later plot in the trial is
     * renumbered up by one. Returns the new plot id.
     */
    public String addPlot(Dataset masterDataset, Plot templatePlot, DatasetDimensionMeta ddmOfEditable, Dimension valueToShow) throws SQLException {
        // The loop keeps the last site dimension it meets: siteOrder picks the dim_ column and
        // siteId is the template's value in it. With no site dimension both stay null, and the
        // number query covers the whole range.
        Integer siteOrder = null;
        String siteId = null;
        for (DatasetDimensionMeta ddm : masterDataset.getPlotDatasetDimensionMetas()) {
            if (ddm.dimensionMeta.isSite()) {
                siteOrder = ddm.getOrder();
                siteId = (String) templatePlot.getDimension(ddm);
            }
        }
        
        // Bind arguments follow placeholder order: trial id, range position, then the site id
        // appended for the site query.
        List<String> query = Lists.newArrayList(templatePlot.trial.getId(), templatePlot.rangePosition.toString());
        String numberQuery;
        if (siteOrder != null && siteId != null) {
            // Within the template's range (and site), the next column and number are one past the
            // highest; an empty range gives column 1 and number 0 through COALESCE. Example:
            // highest column 4 and number 12 give column 5 and number 13.
            numberQuery = 
                    "SELECT " + 
                    "COALESCE(MAX(columnPosition), 0) + 1, " + 
                    "COALESCE(MAX(number), -1) + 1 " + 
                    "FROM " + 
                    "    plot " + 
                    "WHERE " + 
                    "    NOT deleted " + 
                    "    AND trial_id = ?" +
                    "    AND rangePosition = ? " + 
                    "AND dim_" + siteOrder + " = ?";
            query.add(siteId);
            
        } else {
            numberQuery = 
                    "SELECT " + 
                    "COALESCE(MAX(columnPosition), 0) + 1, " + 
                    "COALESCE(MAX(number), -1) + 1 " + 
                    "FROM " + 
                    "    plot " + 
                    "WHERE " + 
                    "    NOT deleted " + 
                    "    AND trial_id = ?" +
                    "    AND rangePosition = ?";
        }
        
        GenericRawResults<String[]> rawResults = queryRaw(numberQuery, query.toArray(new String[0]));
        String[] results = rawResults.getFirstResult();
        Integer colIdx = Integer.valueOf(results[0], 10), tableNumber = Integer.valueOf(results[1], 10);
        int insertedNumber = tableNumber;
        
        Plot newPlot = new Plot();
        newPlot.id = StringUtils.uuid();
        newPlot.dataset = templatePlot.dataset;
        newPlot.trial = templatePlot.trial;
        newPlot.referenceDimId = templatePlot.referenceDimId;
        newPlot.name = "";
        newPlot.number = tableNumber;
        newPlot.columnPosition = colIdx;
        newPlot.rangePosition = templatePlot.rangePosition;
        newPlot.customerPlot = true;
        newPlot.state = "draft";
        newPlot.deleted = false;
        newPlot.historyId = UUID.randomUUID();
        newPlot.timestamp = new Date();
        // Copies each dimension from the template, except the one whose dimension meta matches
        // valueToShow; that value is stored in ddmOfEditable's column as valueToShow's id.
        for (DatasetDimensionMeta ddm : masterDataset.getPlotDatasetDimensionMetas()) {
            if (ddm.dimensionMeta.getId().equals(valueToShow.dimensionMeta.getId())) {
                newPlot.setDimension(ddmOfEditable, valueToShow.getId());
                
            } else {
                newPlot.setDimension(ddm, templatePlot.getDimension(ddm));
            }
        }
        
        // Shifting before create keeps the new plot itself from being shifted. Every non-deleted
        // plot in the whole trial numbered at or above the new number moves up by one. Example:
        // new number 13 turns existing 13 and 14 into 14 and 15, then the new plot takes 13.
        shiftNumbers(templatePlot.trial.getId(), insertedNumber, 1);        
        
        create(newPlot);
        
        return newPlot.id;
    }
    
    /**
     * Adds shift to each non-deleted plot in the trial whose number is at least from; the numbers
     * are passed as strings because executeRaw binds string arguments.
     */
    public void shiftNumbers(String trialId, int from, int shift) throws SQLException {
        executeRaw(
                "UPDATE " +
                "plot " +
                "SET " +
                "number = number + ? " +
                "WHERE " +
                "trial_id = ? " +
                "AND " +
                "number >= ? " +
                "AND NOT deleted",
                Integer.toString(shift), trialId, Integer.toString(from));
    }

    /**
     * Copies every non-deleted, non-customer plot of fromSite into targetSite in one INSERT ...
     * SELECT. Each copy gets a random id, a new historyId and state draft, and its other columns
     * are copied as they are. Returns without change when the trial yields no site order or a null
     * one.
     */
    public void addSitePlots(String trialId, String fromSite, String targetSite) throws SQLException {
        List<Pair<String, Integer>> plotSiteOrders = AbstractModelWithDimensions.plotSiteOrder(trialId);
        if (plotSiteOrders.size() == 0) {
            return;
        }
        
        Integer siteDimOrder = plotSiteOrders.get(0).second;
        if (siteDimOrder == null) {
            return;
        }
        
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("INSERT INTO plot (_id, dataset_id, referenceDimId, name, customName, number, columnPosition, rangePosition, trial_id, deleted, historyId, state, customerPlot, treatment_id ");
        for (int i = 0; i < AbstractModelWithDimensions.DIMENSION_COUNT; i++) {
            sql.append(", dim_").append(i);
        }
        // The id is 32 hex digits from 16 random bytes; the historyId joins 4, 2, 2, 2 and 6
        // random bytes into 8-4-4-4-12 hex digits, the layout of a UUID string.
        sql.append(") SELECT LOWER(HEX(RANDOMBLOB(16))), dataset_id, referenceDimId, name, customName, number, columnPosition, rangePosition, trial_id, deleted," +
                "LOWER(HEX(RANDOMBLOB(4))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(6))),?, customerPlot, treatment_id");
        // Arguments must follow the placeholder order: the state first, then the target site in
        // the column list, then the trial id and source site in the WHERE clause.
        args.add("draft");
        for (int i = 0; i < AbstractModelWithDimensions.DIMENSION_COUNT; i++) {
            if (i == siteDimOrder) {
                sql.append(", ?");
                args.add(targetSite);
                
            } else {
                sql.append(", dim_").append(i);                
            }
        }
        sql.append(" FROM plot WHERE trial_id = ? AND dim_").append(siteDimOrder).append(" = ? AND NOT deleted AND NOT customerPlot");
        args.add(trialId);
        args.add(fromSite);
        
        executeRaw(sql.toString(), CollectionUtils.toStringArray(args));
    }

    /**
     * Builds a query for the trial's non-deleted plots matching the given dimension values and
     * reference dimension, without running it. For a dataset without plots it returns a builder
     * with the condition 1 = 0, which matches nothing but can still be run.
     */
    public QueryBuilder<Plot, String> queryPlots(Dataset masterDataset, List<IdOrDate> dimensionIdsOrdered, String referenceDimId) throws SQLException {
        if (!masterDataset.hasPlots()) {
            QueryBuilder<Plot, String> queryBuilder = this.queryBuilder();
            queryBuilder.where().raw("1 = 0");
            
            return queryBuilder;
        }

        Map<DatasetDimensionMeta, IdOrDate> dimensionMap;
        if (dimensionIdsOrdered.isEmpty()) {
            dimensionMap = Collections.emptyMap();
            
        } else {
            dimensionMap = masterDataset.mapDimensionValues(dimensionIdsOrdered);
            dimensionMap = Maps.filterKeys(dimensionMap, dimMeta -> dimMeta.useForPlot);
        }

        QueryBuilder<Plot, String> queryBuilder = this.queryBuilder();
        Where<Plot, String> where = queryBuilder.where();
        where.eq("trial_id", masterDataset.getTrial().getId());
        where.eq("deleted", false);
        
        // number of conditions to be joined with AND
        int count = 2;
        
        if (!dimensionMap.isEmpty()) {
            for (DatasetDimensionMeta ddm : dimensionMap.keySet()) {
                IdOrDate dimensionId = dimensionMap.get(ddm);
                String value = dimensionId.getString();
                // A dimension value with no string form adds no condition and is not counted.
                if (value != null) {
                    where.eq(Plot.getDimensionAttr(ddm.master), value);
                    count++;
                }
            }
        }
        
        // A null referenceDimId adds no condition. The and(count) call below joins exactly the
        // last count clauses, so every eq added must be counted. Example: trial and deleted (2),
        // plus one dimension value and a reference dimension, give and(4).
        if (referenceDimId != null) {
            where.eq("referenceDimId", referenceDimId);
            count++;
        }
        
        where.and(count);

        return queryBuilder;
    }

    /**
     * Deletes the plots of every trial not listed and keeps those of the listed trials.
     */
    @Override
    public void deletePreservingTrials(List<String> trialIds) throws SQLException {
        DeleteBuilder<Plot, String> deleteBuilder = deleteBuilder();
        deleteBuilder.where().notIn("trial_id", trialIds);
        deleteBuilder.delete();
    }

    /**
     * Finds the plot's dataset, the dimension meta with slug site, and the dataset dimension meta
     * that links the two. It then reads the plot's dim_ column at that meta's internalOrder as a
     * raw string.
     */
    public String getSiteId(String plotId) throws SQLException {
        BaseDao<Plot, String> plotDao = getDao(Plot.class);
        BaseDao<DatasetDimensionMeta, String> datasetDimensionMetaDao = getDao(DatasetDimensionMeta.class);
        BaseDao<DimensionMeta, String> dimensionMetaDao = getDao(DimensionMeta.class);
        QueryBuilder<Plot, String> plotIdQb = plotDao.queryBuilder();
        plotIdQb.selectColumns("dataset_id").where().eq("_id", plotId);

        QueryBuilder<DimensionMeta, String> siteQb = dimensionMetaDao.queryBuilder();
        siteQb.selectColumns("_id").where().eq("slug", "site");

        QueryBuilder<DatasetDimensionMeta, String> ddmIdQb = datasetDimensionMetaDao.queryBuilder();
        ddmIdQb.where().in("dataset_id", plotIdQb).and().in("dimensionMeta_id", siteQb);

        DatasetDimensionMeta unique = ddmIdQb.queryForFirst();
        QueryBuilder<Plot, String> rowQb = plotDao.queryBuilder();
        String[] results = rowQb.selectColumns("dim_" + unique.internalOrder).where().eq("_id",
                plotId)
                .queryRawFirst();
        return results[0];
    }

}
