/*
 * Turns plot records from the server into local Plot rows tied to their trial's Dataset. Jackson
 * fills the named fields, and setDimensionId collects every string property shaped like
 * dim_<key>_id into dimensionIds. createPlot copies the fields and resolves each collected key
 * against the dataset's dimension metas. save and saveAll fetch that Dataset from the MetaCache,
 * then insert or upsert depending on MetaCache.isPlotInTrials. deletePreservingTrials clears plots
 * whose trial ids are not in the kept list.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Treatment;
import com.belvania.fieldtrials.backend.db.models.Trial;

import java.util.Objects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class SyncPlot implements SyncObject {
    public String id;
    public String trial_id;
    public String reference_dim_id;
    public String name;
    public boolean custom_name;
    public int number;
    public Integer column_position;
    public Integer range_position;
    public GeoJSONPoint location;
    public boolean deleted;
    public String history_id;
    public boolean customer_plot;
    public int length;
    @JsonIgnore
    public Map<String, String> dimensionIds = new HashMap();
    public Integer treatment_id;

    public SyncPlot() {
    }

    /**
     * The dataset supplies the dimension metas that the collected dimension keys are matched
     * against, so the same SyncPlot yields different dimension values for different datasets.
     */
    private Plot createPlot(Dataset dataset) {
        Plot plot = new Plot();
        plot.id = this.id;
        plot.dataset = dataset;
        // Trial and Treatment are stubs holding only an id, enough for a foreign-key column.
        plot.trial = new Trial(this.trial_id);
        plot.referenceDimId = this.reference_dim_id;
        plot.name = this.name;
        plot.customName = this.custom_name;
        plot.number = this.number;
        plot.columnPosition = this.column_position;
        plot.rangePosition = this.range_position;
        plot.setLocation(this.location);
        plot.deleted = this.deleted;
        // UUID.fromString throws IllegalArgumentException on a malformed history_id; a null
        // history_id stays null.
        plot.historyId = this.history_id == null ? null : UUID.fromString(this.history_id);
        // A plot built from server data is written with no local timestamp and state "synced",
        // unlike rows edited on the device.
        plot.timestamp = null;
        plot.state = "synced";
        plot.customerPlot = this.customer_plot;
        plot.length = this.length;

        if (this.treatment_id != null)
            plot.treatment = new Treatment(this.treatment_id.toString());

        // Indexes the dataset's metas by dimension id so each collected key is found by a single
        // map lookup.
        Map<String, DatasetDimensionMeta> datasetDimMetas = new HashMap();
        Iterator iterator = dataset.getDatasetDimensionMetas().iterator();

        while(iterator.hasNext()) {
            DatasetDimensionMeta datasetDimMeta = (DatasetDimensionMeta)iterator.next();
            datasetDimMetas.put(datasetDimMeta.dimensionMeta.id, datasetDimMeta);
        }

        iterator = this.dimensionIds.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, String> e = (Map.Entry)iterator.next();
            DatasetDimensionMeta datasetDimMeta = datasetDimMetas.get(e.getKey());
            // Keys with no matching meta in this dataset are skipped. For example, with
            // dimensionIds {"7":"abc", "9":"x"} and a dataset holding only a meta with id "7",
            // setDimension is called once, with that meta and "abc".
            if (datasetDimMeta != null) {
                plot.setDimension(datasetDimMeta, e.getValue());
            }
        }

        return plot;
    }

    /**
     * The Plot DAO is used as a DeletableByTrialEntity; it is handed the trial ids to keep.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper db, List<String> preserveTrialIds) {
        DeletableByTrialEntity dao = db.getDao(Plot.class);
        dao.deletePreservingTrials(preserveTrialIds);
    }


    @SneakyThrows
    public static void saveAll(List<SyncPlot> plots, DatabaseOpenHelper db, MetaCache metaCache) {
        // An empty list returns without touching the database or the cache.
        if (plots.size() != 0) {
            // Every plot in the list is built against the dataset of the first plot's trial, so
            // callers pass plots of one trial per call.
            Dataset dataset = metaCache.getDataset(db, plots.get(0).trial_id);
            // Without a dataset for that trial, none of the plots are saved.
            if (dataset != null) {
                Dao<Plot, String> dao = db.getDao(Plot.class);
                Iterator iterator = plots.iterator();

                while(iterator.hasNext()) {
                    SyncPlot plot = (SyncPlot)iterator.next();
                    Plot obj = plot.createPlot(dataset);
                    // Plots that isPlotInTrials accepts are upserted; the rest go through create,
                    // which inserts.
                    if (metaCache.isPlotInTrials(obj))
                        dao.createOrUpdate(obj);
                    else
                        dao.create(obj);
                }
            }

        }
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        SyncPlot syncPlot = (SyncPlot) o;
        // Compares every field, including the collected dimensionIds, so two plots differing only
        // in one dim_<key>_id value are unequal.
        return custom_name == syncPlot.custom_name &&
                number == syncPlot.number &&
                deleted == syncPlot.deleted &&
                customer_plot == syncPlot.customer_plot &&
                length == syncPlot.length &&
                Objects.equals(id, syncPlot.id) &&
                Objects.equals(trial_id, syncPlot.trial_id) &&
                Objects.equals(reference_dim_id, syncPlot.reference_dim_id) &&
                Objects.equals(name, syncPlot.name) &&
                Objects.equals(column_position, syncPlot.column_position) &&
                Objects.equals(range_position, syncPlot.range_position) &&
                Objects.equals(location, syncPlot.location) &&
                Objects.equals(history_id, syncPlot.history_id) &&
                Objects.equals(dimensionIds, syncPlot.dimensionIds) &&
                Objects.equals(treatment_id, syncPlot.treatment_id);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping the two consistent for use in sets and
        // maps.
        return Objects.hash(id, trial_id, reference_dim_id, name, custom_name, number,
                column_position, range_position, location, deleted, history_id, customer_plot,
                length, dimensionIds, treatment_id);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        Dao<Plot, String> dao = db.getDao(Plot.class);
        // Same lookup and insert-or-upsert rule as saveAll, but per plot. A missing dataset makes
        // the call do nothing.
        Dataset dataset = metaCache.getDataset(db, this.trial_id);
        if (dataset != null) {
            Plot plot = this.createPlot(dataset);
            if (metaCache.isPlotInTrials(plot))
                dao.createOrUpdate(plot);
            else
                dao.create(plot);
        }
    }

    /**
     * Jackson calls this for each property that no field takes. Only String values are kept, so
     * numbers, booleans and JSON null are ignored.
     */
    @JsonAnySetter
    public void setDimensionId(String propertyName, Object propertyValue) {
        if (propertyValue instanceof String) {
            String fieldName = propertyName;
            // The pattern must match the whole name. ".+" is greedy, so "dim_a_b_id" stores under
            // key "a_b", and "dim__id" does not match.
            Pattern p = Pattern.compile("dim_(.+)_id");
            Matcher m = p.matcher(fieldName);
            if (m.matches()) {
                this.dimensionIds.put(m.group(1), (String)propertyValue);
            }
        }

    }

    @Override
    public String toString() {
        // Lists each field in declaration order, quoting the String ones.
        return "SyncPlot{id='" + this.id + '\'' + ", trial_id='" + this.trial_id + '\'' + ", reference_dim_id='" + this.reference_dim_id + '\'' + ", name='" + this.name + '\'' + ", custom_name=" + this.custom_name + ", number=" + this.number + ", column_position=" + this.column_position + ", range_position=" + this.range_position + ", location=" + this.location + ", deleted=" + this.deleted + ", history_id='" + this.history_id + '\'' + ", customer_plot=" + this.customer_plot + ", length=" + this.length + ", dimensionIds=" + this.dimensionIds + ", treatment_id=" + this.treatment_id + '}';
    }
}
