/*
 * Handles plot rows: prune drops plots of trials outside the kept list, the sync markers filter on
 * the plot's own trial_id column, and createPlot inserts a customer plot beside an existing one.
 * createPlot finds the next free column and plot number in the original's range, shifts the
 * trial's plot numbers up to free that number, then creates the new row.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import app.messages.android.IdGenerator;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Plot;

import util.ListUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PlotDao extends DatasetScopedDao<Plot> implements SyncableDao {
    public PlotDao(ConnectionSource connectionSource, Class<Plot> dataClass) throws SQLException {
        super(connectionSource, (Class) dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        DeleteBuilder<Plot, String> builder = deleteBuilder();

        builder.where().notIn("trial_id", trialIds);
        builder.delete();
    }

    @Override
    public void markSynced(final String trialId) throws SQLException {
        UpdateBuilder<Plot, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "synced");
        // in() with one String value acts like eq on trial_id.
        updateBuilder.where().eq("state", "preparing_for_sync").and().in("trial_id", trialId);
        updateBuilder.update();
    }

    @Override
    public void markPendingSync(final String trialId) throws SQLException {
        UpdateBuilder<Plot, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "preparing_for_sync");
        updateBuilder.where().ne("state", "synced").and().in("trial_id", trialId);
        updateBuilder.update();
    }

    public String createPlot(Dataset dataset, Plot originalPlot, DatasetDimensionMeta customerRefMeta, Dimension selectedRef) throws SQLException {
        // Both stay null when the dataset has no site dimension, and the query then ignores sites.
        Integer extraConstraintColIndex = null;
        String extraConstraintValue = null;

        // the site dimension, if any, further narrows the positions considered
        for (DatasetDimensionMeta ddm : dataset.getPlotDatasetDimensionMetas()) {
            if (ddm.dimensionMeta.isSite()) {
                // If several metas are sites, the last one in the loop wins.
                extraConstraintColIndex = ddm.getOrder();
                extraConstraintValue = (String) originalPlot.getDimension(ddm);
            }
        }

        // Example: non-deleted plots in the range with columns 1 to 3 and numbers 4 and 7 give
        // column 4 and number 8; with no such plots the result is column 1, number 0.
        String queryForMinValues = "SELECT " +
                "COALESCE(MAX(columnPosition), 0) + 1, " + // column position should start from 1
                "COALESCE(MAX(number), -1) + 1 " + // plot numbers should start from 0
                "FROM " +
                "    plot " +
                "WHERE " +
                "    NOT deleted " +
                "    AND trial_id = ?" +
                "    AND rangePosition = ?";

        // Order must match the placeholders: trial id, then range position, then the optional site
        // value.
        List<String> args = ListUtils.mutableListOf(new String[]{originalPlot.trial.getId(), originalPlot.rangePosition.toString()});

        if (extraConstraintColIndex != null && extraConstraintValue != null) {
            // The column name comes from the meta's order, so order 2 gives dim_2; only the value
            // is bound as a parameter.
            queryForMinValues += " AND dim_" + extraConstraintColIndex + " = ?";
            args.add(extraConstraintValue);
        }

        // The aggregates return one row, read as strings.
        String[] minValues = queryRaw(queryForMinValues, args.toArray(new String[0])).getFirstResult();

        Integer columnPosition = Integer.valueOf(minValues[0], 10);

        Integer plotNumber = Integer.valueOf(minValues[1], 10);

        Plot plot = new Plot();
        plot.id = IdGenerator.generate();
        plot.dataset = originalPlot.dataset;
        plot.trial = originalPlot.trial;
        plot.referenceDimId = originalPlot.referenceDimId;
        plot.name = "";
        plot.number = plotNumber;
        plot.columnPosition = columnPosition;
        plot.rangePosition = originalPlot.rangePosition;
        plot.customerPlot = true;
        plot.state = "draft";
        plot.deleted = false;
        plot.historyId = UUID.randomUUID();
        plot.timestamp = new Date();
        // Copies every dimension from the original except the meta matching selectedRef's meta,
        // for which selectedRef's id is stored under customerRefMeta instead.
        for (DatasetDimensionMeta meta : dataset.getPlotDatasetDimensionMetas()) {
            if (meta.dimensionMeta.getId().equals(selectedRef.dimensionMeta.getId())) {
                plot.setDimension(customerRefMeta, selectedRef.getId());
            } else {
                plot.setDimension(meta, originalPlot.getDimension(meta));
            }
        }

        // Runs before create so the new plot is not shifted: with plotNumber 8, plots numbered 8
        // and 9 become 9 and 10. The shift covers the whole trial, not just the range or site used
        // to find the number.
        shiftPlotNumbers(originalPlot.trial.getId(), plotNumber, 1);
        create(plot);
        return plot.id;
    }

    public List findPendingSync(final String trialId) throws SQLException {
        QueryBuilder<Plot, String> queryBuilder = queryBuilder();
        return queryBuilder.where().eq("state", "preparing_for_sync").and().in("trial_id", trialId).query();
    }

    // adds delta to the number of every non-deleted plot of the trial numbered min or higher
    public void shiftPlotNumbers(final String trialId, final int min, final int delta) throws SQLException {
        // Parameters follow the placeholders: delta, trial id, min; with min 8 and delta -1, plot
        // 9 moves to 8 while plot 7 stays.
        String cmd = "UPDATE plot SET number = number + ? WHERE trial_id = ? AND number >= ? AND NOT deleted";
        executeRaw(cmd, Integer.toString(delta), trialId, Integer.toString(min));
    }

}
