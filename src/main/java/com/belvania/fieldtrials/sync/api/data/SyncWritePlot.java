/*
 * Builds sync payloads for plots, either for every locally prepared plot or for one trial's plots.
 * The constructor does all the conversion: it copies the scalar fields and collapses the plot's
 * dimension slots into a list of ids. Both fetch methods only choose the plots and copy the
 * converted results into an immutable list.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.SyncStates;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.ImmutableList;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Plot;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import com.belvania.fieldtrials.backend.db.dao.PlotDao;

import lombok.SneakyThrows;

public class SyncWritePlot {

    public String id;
    public String trial_id;
    public Integer range_position;
    public Integer column_position;
    public String reference_dim_id;
    public List<String> dimension_ids;
    public boolean deleted;
    public String history_id;
    public String name;
    public boolean custom_name;
    public int number;
    public boolean customer_plot;
    public Integer length;
    public String treatment_id;

    /**
     * plot.trial must be non-null. A null treatment or historyId becomes a null id.
     */
    public SyncWritePlot(Plot plot) {
        id = plot.getId();
        trial_id = plot.trial.getId();
        range_position = plot.rangePosition;
        column_position = plot.columnPosition;
        reference_dim_id = plot.referenceDimId;
        dimension_ids = new ArrayList<>();
        deleted = plot.deleted;
        history_id = plot.historyId == null ? null : plot.historyId.toString();
        name = plot.name;
        custom_name = plot.customName;
        number = plot.number;
        customer_plot = plot.customerPlot;
        length = plot.length;
        treatment_id = plot.treatment == null
            ? null
            : plot.treatment.getId();

        // Scans slots 0 through 63 and keeps only non-empty ids, so gaps close up. For example,
        // ids present only in slots 0 and 3 give a two-element list, slot 0's id first.
        for (int i = 0; i < 64; i++) {
            String dimensionId = plot.getDimensionForSync(i);
            if (!TextUtils.isEmpty(dimensionId)) {
                dimension_ids.add(dimensionId);
            }
        }
    }

    /**
     * Checked exceptions from getDao or the query escape undeclared through SneakyThrows. copyOf
     * materializes the lazy transform, so each plot is converted once.
     */
    @SneakyThrows
    public static List<SyncWritePlot> fetch(DatabaseOpenHelper dbHelper) {
        PlotDao plotDao = (PlotDao) dbHelper.getDao(Plot.class);
        return ImmutableList.copyOf(Lists.transform(
            SyncStates.queryPreparing(plotDao),
            SyncWritePlot::new
        ));
    }

    /**
     * Same as fetch, but it converts the plots that plotDao.fetchForTrial returns for the given
     * trial id.
     */
    @SneakyThrows
    public static List<SyncWritePlot> fetchForTrial(DatabaseOpenHelper dbHelper, String trialId) {
        PlotDao plotDao = (PlotDao) dbHelper.getDao(Plot.class);
        return ImmutableList.copyOf(Lists.transform(
                plotDao.fetchForTrial(trialId),
            SyncWritePlot::new
        ));
    }

    /**
     * Primitive fields compare with ==, the rest with Objects.equals. dimension_ids must match
     * element by element in slot order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncWritePlot that = (SyncWritePlot) o;
        return deleted == that.deleted && custom_name == that.custom_name && number == that.number && customer_plot == that.customer_plot && Objects.equals(id, that.id) && Objects.equals(trial_id, that.trial_id) && Objects.equals(range_position, that.range_position) && Objects.equals(column_position, that.column_position) && Objects.equals(reference_dim_id, that.reference_dim_id) && Objects.equals(dimension_ids, that.dimension_ids) && Objects.equals(history_id, that.history_id) && Objects.equals(name, that.name) && Objects.equals(length, that.length) && Objects.equals(treatment_id, that.treatment_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, trial_id, range_position, column_position, reference_dim_id, dimension_ids, deleted, history_id, name, custom_name, number, customer_plot, length, treatment_id);
    }
}
