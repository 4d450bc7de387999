/*
 * Represents a measurement list entry backed by a Fact, using the shared MeasurementItem logic for
 * extras, saving and deletion. add copies the fact into the current dataset and inserts a new
 * deletable item through MeasurementAndPlotData. delete and save pass Fact.class to the base class
 * helpers.
 */
package com.belvania.fieldtrials.measurement;

import android.text.SpannableString;

import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Trial;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class FactMeasurementItem extends MeasurementItem<Fact> {
    private final Trial trial;

    FactMeasurementItem(Trial trial, Fact fact, List<Extra> extras, Plot plot, boolean allowDelete) {
        this.trial = trial;
        // A null or empty list is replaced by one blank Extra for this fact, so every item starts
        // with at least one extra.
        if (extras == null || extras.size() == 0) {
            extras = new ArrayList<>();
            extras.add(new Extra(fact));
        }
        this.fact = fact;
        this.extras = extras;
        this.plot = plot;
        this.allowDelete = allowDelete;
    }

    @Override
    protected Extra instantiateNewExtra() {
        return new Extra(this.fact);
    }

    @Override
    public MeasurementItem add(MeasurementAndPlotData data) {
        Fact newFact = new Fact(fact, data.dataset);
        // Null extras make the constructor give the new item a fresh blank Extra, and allowDelete
        // is true whatever this item's own flag is.
        FactMeasurementItem newItem = new FactMeasurementItem(data.trial, newFact, null, plot, true);
        data.insert(this, newItem);
        return newItem;
    }

    @Override
    public void delete(MeasurementAndPlotData data) {
        // The row is removed from the database before the item leaves the data set.
        deleteFromDB(Fact.class, data);
        data.remove(this);
    }

    @Override
    public void save(MeasurementAndPlotData data, GeoJSONPoint location) throws SQLException {
        save(Fact.class, data, location);
    }

    @Override
    public SpannableString getSubtitle() {
        return fact.getMandatoryDimensionString(trial, plot, null);
    }
}
